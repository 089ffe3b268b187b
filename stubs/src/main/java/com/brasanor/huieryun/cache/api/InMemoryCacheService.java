/*
 * 替身（stand-in）：ICacheService 的内存实现，代替缓存库提供的实现。
 * 保存原值，读取时按请求的类型转换（类型不符时抛出 ClassCastException）。
 */
package com.brasanor.huieryun.cache.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于 Map 的内存缓存
 */
public class InMemoryCacheService implements ICacheService {

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    @Override
    public <T> T getCache(String group, String key, Class<T> type) {
        return type.cast(cache.get(group + ":" + key));
    }

    @Override
    public void setCache(String group, String key, Object value) {
        cache.put(group + ":" + key, value);
    }
}
