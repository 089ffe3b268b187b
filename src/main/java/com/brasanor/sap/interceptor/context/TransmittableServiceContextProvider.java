/*
 * Keeps per-thread service attachments in a string-keyed map held by an InheritableThreadLocal, so
 * each thread sees its own map and a new thread starts from a copy of its creator's map. The
 * instance methods read and change the current thread's map, which is created empty on first
 * access. The static methods expose or replace the whole map, so a caller can carry it to another
 * thread and install it there.
 */
package com.brasanor.sap.interceptor.context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于InheritableThreadLocal的ServiceContext提供者
 * 
 * 特点:
 * 1. 使用标准的InheritableThreadLocal实现
 * 2. 支持在父子线程间自动传递context信息
 * 3. 子线程继承时复制父线程的context映射（浅拷贝）
 */
public class TransmittableServiceContextProvider implements ServiceContextProvider {
    
    private static final Logger logger = LoggerFactory.getLogger(TransmittableServiceContextProvider.class);  
    
    /**
     * 基于InheritableThreadLocal的context存储，子线程继承时复制映射
     */
    private static final InheritableThreadLocal<Map<String, Object>> CONTEXT_HOLDER = 
        new InheritableThreadLocal<Map<String, Object>>() {
            // Runs on the first get in a thread with no value, including after remove(), so get
            // never returns null here.
            @Override
            protected Map<String, Object> initialValue() {
                return new ConcurrentHashMap<String, Object>();
            }
            
            // Runs in the creating thread when a new Thread is constructed; every stored map is a
            // ConcurrentHashMap, so the parent holds no null keys or values and this copy cannot
            // fail on them.
            @Override
            protected Map<String, Object> childValue(Map<String, Object> parentValue) {
                // 创建新的ConcurrentHashMap
                // 这样后续修改父context不会影响已创建的子context
                return new ConcurrentHashMap<String, Object>(parentValue);
            }
        };
    
    @Override
    public void setAttachment(String key, Object value) {
        if (key == null) {
            logger.warn("尝试设置null key的attachment");
            return;
        }
        
        Map<String, Object> context = CONTEXT_HOLDER.get();
        // ConcurrentHashMap rejects null values, so a null value is treated as removal instead of
        // a put.
        if (value == null) {
            context.remove(key);
            logger.debug("移除attachment: {}", key);
        } else {
            context.put(key, value);
            logger.debug("设置attachment: {} = {}", key, value);
        }
    }
    
    @SuppressWarnings("unchecked")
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
        // Unchecked cast: a type mismatch shows up as ClassCastException where the caller assigns
        // the result.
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
        // 返回副本以防止外部修改
        return new HashMap<String, Object>(context);
    }
    
    @Override
    public void setAttachments(Map<String, Object> attachments) {
        Map<String, Object> context = CONTEXT_HOLDER.get();
        // Clearing first makes this a full replace: with current {x:1} and input {a:1, b:null},
        // only {a:1} remains, since b's null value removes nothing and any null key is logged and
        // skipped.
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
        // Unlike remove(), the map stays bound to the thread and is reused.
        context.clear();
        logger.debug("清空当前线程的ServiceContext");
    }
    
    /**
     * 清除当前线程的context
     */
    public static void remove() {
        // Unbinds the map; the next access in this thread gets a fresh empty one from
        // initialValue.
        CONTEXT_HOLDER.remove();
    }
    
    /**
     * 获取当前线程的context映射（用于传递）
     * 
     * @return 当前线程的context映射
     */
    public static Map<String, Object> getCurrentContext() {
        // Returns the live map rather than a copy, so changes through it affect this thread's
        // context.
        return CONTEXT_HOLDER.get();
    }
    
    /**
     * 设置当前线程的context映射（用于接收传递的数据）
     * 
     * 传入null时移除当前线程的context；否则复制传入的映射，
     * 不与调用方共享同一个Map实例。
     * 
     * @param context 要设置的context映射
     */
    public static void setCurrentContext(Map<String, Object> context) {
        if (context == null) {
            CONTEXT_HOLDER.remove();
        } else {
            // 创建新的ConcurrentHashMap，不与传入的映射共享实例
            CONTEXT_HOLDER.set(new ConcurrentHashMap<String, Object>(context));
        }
    }
}
