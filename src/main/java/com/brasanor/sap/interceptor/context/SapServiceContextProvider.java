/*
 * Contract for per-thread SAP attachments: get, set, remove and test by key, plus reading,
 * replacing or clearing the whole map.
 */
package com.brasanor.sap.interceptor.context;

import java.util.Map;

public interface SapServiceContextProvider {
    /**
     * 设置attachment
     */
    void setAttachment(String key, Object value);

    /**
     * 获取attachment
     */
    <T> T getAttachment(String key);

    /**
     * 移除attachment
     */
    void removeAttachment(String key);

    /**
     * 判断attachment是否存在
     */
    boolean hasAttachment(String key);

    /**
     * 获取所有attachment
     */
    Map<String, Object> getAttachments();

    /**
     * 设置所有attachment
     */
    void setAttachments(Map<String, Object> attachments);

    /**
     * 清空上下文
     */
    void clear();
}
