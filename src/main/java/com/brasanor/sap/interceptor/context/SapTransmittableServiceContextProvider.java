/*
 * Stores SAP attachments in a per-thread map that a new thread copies from the thread that creates
 * it. The instance methods match the ThreadLocal provider and all work on the current thread's
 * map. The static methods let code without a provider instance read, replace or drop that map.
 * SapContextExecutorWrapper calls remove after pooled tasks.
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
public class SapTransmittableServiceContextProvider implements SapServiceContextProvider {

    private static final Logger logger = LoggerFactory.getLogger(SapTransmittableServiceContextProvider.class);

    // 使用 InheritableThreadLocal 支持线程间传递
    // 在使用线程池的情况下，因为线程是复用的，但是InheritableThreadLocal只在线程创建时才生效，所以会导致值传递错误。
    // 针对线程池，可以通过SapContextExecutorWrapper对线程池进行包装，在异步处理中传递上下文

    private static final InheritableThreadLocal<Map<String, Object>> CONTEXT_HOLDER = new InheritableThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new ConcurrentHashMap<>();
        }

        @Override
        protected Map<String, Object> childValue(Map<String, Object> parentValue) {
            // 子线程继承父线程上下文的副本
            return new ConcurrentHashMap<>(parentValue);
        }
    };

    @Override
    public void setAttachment(String key, Object value) {
        if (key == null) {
            logger.warn("尝试设置null key的attachment");
            return;
        }

        Map<String, Object> context = CONTEXT_HOLDER.get();
        // A null value removes the key instead of storing it, since the map would reject a null.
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
        // Unchecked cast: the caller's expected type decides the result, and a mismatch throws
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
        // Returns a copy, so callers such as SapContextExecutorWrapper can carry it to another
        // thread without sharing this map.
        return new HashMap<>(context);
    }

    @Override
    public void setAttachments(Map<String, Object> attachments) {
        Map<String, Object> context = CONTEXT_HOLDER.get();
        // Clears first, so keys absent from the argument are dropped, and a null argument just
        // empties the map.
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

    // ==================== 工具方法 ====================

    /**
     * 移除当前线程的上下文（用于清理）
     */
    public static void remove() {
        // Drops the map itself, whereas clear keeps the same map instance. The next get on this
        // thread builds a fresh empty map through initialValue.
        CONTEXT_HOLDER.remove();
    }

    /**
     * 获取当前上下文（供内部使用）
     */
    public static Map<String, Object> getCurrentContext() {
        // Returns the live map, not a copy, so changes made through it alter this thread's context
        // directly.
        return CONTEXT_HOLDER.get();
    }

    /**
     * 设置当前上下文
     */
    public static void setCurrentContext(Map<String, Object> context) {
        // A null argument removes the entry, as remove() does. Otherwise the map is copied, so
        // later changes to the argument do not reach the context.
        if (context == null) {
            CONTEXT_HOLDER.remove();
        } else {
            // 创建新的Map实例，避免引用问题
            CONTEXT_HOLDER.set(new ConcurrentHashMap<>(context));
        }
    }

}
