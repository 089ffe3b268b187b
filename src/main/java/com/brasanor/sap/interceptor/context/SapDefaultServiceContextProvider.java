/*
 * Keeps SAP attachments in a per-thread map that child threads do not receive. Every method works
 * on the current thread's map through CONTEXT_HOLDER, so values set in one thread are invisible to
 * others. getAttachments returns a snapshot copy. setAttachments replaces the whole map by calling
 * setAttachment for each entry, so the single-key null rules also apply to bulk updates.
 */
package com.brasanor.sap.interceptor.context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAP服务上下文提供者
 */
public class SapDefaultServiceContextProvider implements SapServiceContextProvider {

    private static final Logger logger = LoggerFactory.getLogger(SapDefaultServiceContextProvider.class);

    // 使用ThreadLocal存储上下文
    // 注意：ThreadLocal本身不支持跨线程传递，需要手动处理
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
        // A null value removes the key instead of storing it: setAttachment("a", null) after
        // setAttachment("a", 1) leaves hasAttachment("a") false.
        if (value == null) {
            context.remove(key);
            logger.debug("移除attachment: {}", key);
        } else {
            context.put(key, value);
            logger.debug("设置attachment: {} = {}", key, value);
        }
    }

    @Override
    public <T> T getAttachment(String key) {
        if (key == null) {
            return null;
        }

        Map<String, Object> context = CONTEXT_HOLDER.get();
        Object value = context.get(key);
        if (value != null) {
            logger.debug("获取attachment: {} = {}", key, value);
        }
        // Unchecked cast: the caller's target type decides the result, and a mismatch shows up as
        // ClassCastException where the value is used.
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
        // Copied into a HashMap, so callers can change the result or pass it to another thread
        // without altering this thread's context.
        return new HashMap<>(context);
    }

    @Override
    public void setAttachments(Map<String, Object> attachments) {
        Map<String, Object> context = CONTEXT_HOLDER.get();
        // Clears first, so keys missing from the argument are dropped. A null argument empties the
        // map and sets nothing.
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
        context.clear();
        logger.debug("清空当前线程的ServiceContext");
    }

}
