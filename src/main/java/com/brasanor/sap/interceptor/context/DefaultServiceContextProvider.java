/*
 * Keeps attachments in a per-thread ConcurrentHashMap held in one static ThreadLocal, so every
 * instance of this provider on the same thread reads and writes the same map while other threads
 * see their own. Because ConcurrentHashMap rejects null keys and values, each method screens out a
 * null key and setAttachment turns a null value into removal. setAttachments reuses that rule
 * entry by entry.
 */
package com.brasanor.sap.interceptor.context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认服务上下文提供者实现
 * 
 * 使用ThreadLocal实现的服务上下文管理，适用于多数场景。
 * 如果需要支持异步任务中的上下文传递，建议使用其他实现。
 */
public class DefaultServiceContextProvider implements ServiceContextProvider {
    
    private static final Logger logger = LoggerFactory.getLogger(DefaultServiceContextProvider.class);
    
    /**
     * 线程本地存储的上下文数据
     */
    private static final ThreadLocal<Map<String, Object>> CONTEXT_HOLDER = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new ConcurrentHashMap<>();
        }
    };
    
    @Override
    public void setAttachment(String key, Object value) {
        if (key == null) {
            logger.warn("尝试设置null key的attachment");
            return;
        }
        
        Map<String, Object> context = CONTEXT_HOLDER.get();
        // Example: after setAttachment("k", 1), calling setAttachment("k", null) deletes the
        // entry, so hasAttachment("k") becomes false.
        if (value == null) {
            context.remove(key);
            logger.debug("移除attachment: {}", key);
        } else {
            context.put(key, value);
            logger.debug("设置attachment: {} = {}", key, value);
        }
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAttachment(String key) {
        if (key == null) {
            return null;
        }
        
        Map<String, Object> context = CONTEXT_HOLDER.get();
        Object value = context.get(key);
        if (value != null) {
            logger.debug("获取attachment: {} = {}", key, value);
        }
        // The cast is unchecked and erased, so a type mismatch surfaces as ClassCastException at
        // the caller's assignment, not here.
        return (T) value;
    }
    
    @Override
    public void removeAttachment(String key) {
        if (key == null) {
            return;
        }
        
        Map<String, Object> context = CONTEXT_HOLDER.get();
        Object removed = context.remove(key);
        if (removed != null) {
            logger.debug("移除attachment: {} = {}", key, removed);
        }
    }
    
    @Override
    public boolean hasAttachment(String key) {
        if (key == null) {
            return false;
        }
        
        Map<String, Object> context = CONTEXT_HOLDER.get();
        return context.containsKey(key);
    }
    
    @Override
    public Map<String, Object> getAttachments() {
        Map<String, Object> context = CONTEXT_HOLDER.get();
        // 返回副本，避免外部修改
        return new HashMap<>(context);
    }
    
    @Override
    public void setAttachments(Map<String, Object> attachments) {
        Map<String, Object> context = CONTEXT_HOLDER.get();
        // Clearing first makes this a replacement rather than a merge; a null argument leaves the
        // context empty.
        context.clear();
        if (attachments != null) {
            // 逐项设置，null值视为移除
            attachments.forEach(this::setAttachment);
            logger.debug("批量设置attachments: {}", attachments);
        }
    }
    
    @Override
    public void clear() {
        Map<String, Object> context = CONTEXT_HOLDER.get();
        // Empties the map but leaves it bound to the thread through the ThreadLocal.
        context.clear();
        logger.debug("清空当前线程的ServiceContext");
    }
    
}
