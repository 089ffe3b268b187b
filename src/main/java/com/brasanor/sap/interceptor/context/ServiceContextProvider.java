package com.brasanor.sap.interceptor.context;

import java.util.Map;

/**
 * 服务上下文提供者接口
 * 
 * 提供服务相关上下文数据（attachments）的存取能力。
 * 
 * 设计目标：
 * 1. 隔离具体的上下文实现方式
 * 2. 提供统一的上下文数据访问接口
 * 3. 便于定制和扩展
 */
public interface ServiceContextProvider {
    
    /**
     * 设置attachment到服务上下文中
     * 
     * @param key attachment键
     * @param value attachment值
     */
    void setAttachment(String key, Object value);
    
    /**
     * 从服务上下文中获取attachment
     * 
     * @param key attachment键
     * @return attachment值，如果不存在返回null
     */
    <T> T getAttachment(String key);
    
    /**
     * 从服务上下文中移除attachment
     * 
     * @param key attachment键
     */
    void removeAttachment(String key);
    
    /**
     * 检查服务上下文中是否包含指定的attachment
     * 
     * @param key attachment键
     * @return 是否包含该attachment
     */
    boolean hasAttachment(String key);
    
    /**
     * 获取当前上下文中的所有attachments
     * 
     * @return attachments映射表
     */
    Map<String, Object> getAttachments();
    
    /**
     * 批量设置attachments
     * 
     * @param attachments attachments映射表
     */
    void setAttachments(Map<String, Object> attachments);
    
    /**
     * 清空当前上下文
     */
    void clear();
    
}
