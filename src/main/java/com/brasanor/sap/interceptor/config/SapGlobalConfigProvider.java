package com.brasanor.sap.interceptor.config;

import com.brasanor.app.ServiceContext;
import com.brasanor.huieryun.cache.api.ICacheService;
import com.brasanor.sap.interceptor.feign.DictDto;
import com.brasanor.sap.interceptor.feign.IPcpDictExtQueryApi;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SAP全局开关配置提供者
 * 从字典表读取配置，支持动态更新，带缓存机制
 */
@Component
@AllArgsConstructor
public class SapGlobalConfigProvider {
    
    private static final Logger log = LoggerFactory.getLogger(SapGlobalConfigProvider.class);

    /**
     * The per-thread cache keys are prefixed per user, so a pooled thread serving several users
     * keeps a separate value for each user.
     */
    private static final String THREAD_CACHE_KEY_PREFIX = "sap-global-enabled:";

    /**
     * The thread cache lives for one request: SapPathInterceptor clears it when the request ends,
     * so a pooled thread reads a changed switch on its next request.
     */
    private static final ThreadLocal<Map<String, Boolean>> THREAD_CACHE = ThreadLocal.withInitial(ConcurrentHashMap::new);
    
    private final IPcpDictExtQueryApi pcpDictQueryApi;
    
    private final SapConfigProperties sapConfigProperties;

    private final ICacheService cacheService;

    
    /**
     * 获取当前请求用户的全局开关配置
     *
     * <p>查找顺序：
     * <ul>
     *   <li>线程缓存</li>
     *   <li>缓存服务</li>
     *   <li>字典配置（值为1或0时有效）</li>
     *   <li>本地配置，为空时默认启用</li>
     * </ul>
     *
     * @return 是否启用全局拦截
     */
    public boolean isGlobalEnabled() {
        Long requestUserId = ServiceContext.getContext().getRequestUserId();
        String threadCacheKey = buildThreadCacheKey(requestUserId);
        // A null user skips the thread cache but still queries the shared cache and dictionary
        // using the key suffix "null".
        if (threadCacheKey != null) {
            Map<String, Boolean> threadCache = THREAD_CACHE.get();
            Boolean cachedValue = threadCache.get(threadCacheKey);
            if (cachedValue != null) {
                log.debug("[GlobalConfig] 命中线程缓存: {} -> {}", threadCacheKey, cachedValue);
                return cachedValue;
            }
        }

        boolean dictReadFailed = false;
        try {
            Integer cache = cacheService.getCache("SAP_CONFIG", "enableEasMainData:" + requestUserId, Integer.class);
            if (cache != null) {
                // Only the integer 1 counts as enabled; any other cached number means disabled.
                boolean enabled = Objects.equals(1, cache);
                rememberInThreadCache(threadCacheKey, enabled);
                return enabled;
            }
            DictDto dictDto = pcpDictQueryApi.queryByGroupCodeAndCode("SAP_CONFIG", "global:" + requestUserId).getData();
            if (dictDto != null && dictDto.getValue() != null) {
                String val = dictDto.getValue().trim();
                // Values other than "1" or "0" are ignored, and the lookup falls through to local
                // config without writing to the cache.
                if ("1".equalsIgnoreCase(val) || "0".equalsIgnoreCase(val)) {
                    boolean enabled = Objects.equals("1", val);
                    cacheService.setCache("SAP_CONFIG", "enableEasMainData:" + requestUserId, enabled ? 1 : 0);
                    rememberInThreadCache(threadCacheKey, enabled);
                    log.debug("[GlobalConfig] 字典API获取全局开关: {}", enabled);
                    return enabled;
                }
            }
        } catch (Exception ex) {
            // Only the message is logged; on any failure the local fallback below decides the
            // value but does not write it to the shared cache.
            log.error("[GlobalConfig] 读取字典API失败，使用本地配置作为回退: {}", ex.getMessage());
            dictReadFailed = true;
        }


        // 回退到本地配置
        SapConfigProperties.GlobalConfig globalConfig = sapConfigProperties.getGlobal();
        if (globalConfig == null) {
            log.debug("[GlobalConfig] 本地配置为空，默认启用");
            // With no local config the default is enabled, and that default is written to the
            // shared cache for this user unless the lookup above failed.
            if (!dictReadFailed) {
                cacheService.setCache("SAP_CONFIG", "enableEasMainData:" + requestUserId, 1);
            }
            rememberInThreadCache(threadCacheKey, true);
            return true; // 默认启用
        }

        boolean enabled = globalConfig.isEnabled();
        log.debug("[GlobalConfig] 使用本地配置的全局开关: {}", enabled);

        if (!dictReadFailed) {
            cacheService.setCache("SAP_CONFIG", "enableEasMainData:" + requestUserId, enabled ? 1 : 0);
        }
        rememberInThreadCache(threadCacheKey, enabled);
        return enabled;
    }

    /**
     * 清除当前线程的开关缓存，请求结束时调用
     */
    public void clearThreadCache() {
        THREAD_CACHE.remove();
    }

    private void rememberInThreadCache(String threadCacheKey, boolean value) {
        if (threadCacheKey == null) {
            return;
        }
        THREAD_CACHE.get().put(threadCacheKey, value);
    }

    private String buildThreadCacheKey(Long requestUserId) {
        if (requestUserId == null) {
            return null;
        }
        return THREAD_CACHE_KEY_PREFIX + requestUserId;
    }
}
