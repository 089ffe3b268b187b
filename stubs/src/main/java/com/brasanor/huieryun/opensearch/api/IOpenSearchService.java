/*
 * 替身（stand-in）：搜索服务接口的最小替代，SapEsInterceptor 的切点引用此类型。
 */
package com.brasanor.huieryun.opensearch.api;

/**
 * 搜索服务
 */
public interface IOpenSearchService {

    Object search(Object searchVo);
}
