/*
 * 替身（stand-in）：缓存服务接口的最小替代，只含本项目调用的成员；实现见 InMemoryCacheService。
 */
package com.brasanor.huieryun.cache.api;

/**
 * 分组键值缓存
 */
public interface ICacheService {

    <T> T getCache(String group, String key, Class<T> type);

    void setCache(String group, String key, Object value);
}
