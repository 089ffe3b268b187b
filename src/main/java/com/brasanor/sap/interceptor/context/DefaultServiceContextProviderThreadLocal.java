/*
 * Gives each thread its own initially empty concurrent map of string keys to objects.
 */
package com.brasanor.sap.interceptor.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class DefaultServiceContextProviderThreadLocal extends ThreadLocal<Map<String, Object>> {

    @Override
    protected Map<String, Object> initialValue() {
        return new ConcurrentHashMap<String, Object>();
    }
}
