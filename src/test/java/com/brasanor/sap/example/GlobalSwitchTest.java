/*
 * Checks the order in which SapGlobalConfigProvider decides the per-user switch. Each check sets
 * the request user on ServiceContext and calls isGlobalEnabled, sometimes on a fresh thread whose
 * thread-level cache is empty.
 */
package com.brasanor.sap.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.brasanor.app.ServiceContext;
import com.brasanor.huieryun.cache.api.ICacheService;
import com.brasanor.sap.interceptor.config.SapConfigProperties;
import com.brasanor.sap.interceptor.config.SapGlobalConfigProvider;

import java.util.concurrent.FutureTask;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 全局开关：线程缓存 > 缓存服务 > 用户的字典项 > 本地开关
 */
class GlobalSwitchTest extends DictServerTestBase {

    @Resource
    private SapGlobalConfigProvider sapGlobalConfigProvider;

    @Resource
    private ICacheService cacheService;

    @Resource
    private SapConfigProperties sapConfigProperties;

    @Resource
    private MockMvc mockMvc;

    @AfterEach
    void resetUser() {
        // Resets the user and the local switch so later tests in the shared context start from the
        // default.
        ServiceContext.getContext().setRequestUserId(null);
        sapConfigProperties.getGlobal().setEnabled(true);
    }

    private boolean enabledFor(long userId) {
        ServiceContext.getContext().setRequestUserId(userId);
        return sapGlobalConfigProvider.isGlobalEnabled();
    }

    private boolean enabledOnOtherThread(long userId) throws Exception {
        // A new thread has none of the calling thread's cached answers, so this shows what the
        // next layer down returns.
        FutureTask<Boolean> lookup = new FutureTask<>(() -> enabledFor(userId));
        new Thread(lookup).start();
        return lookup.get();
    }

    @Test
    void userTurnedOffInDictionaryStaysOffOnOtherThreads() throws Exception {
        // Drops every stock "global:" row, then adds user 7001 set to 0 and user 7002 set to a
        // value that is neither 0 nor 1.
        writeDict("global:", "SAP_CONFIG\tglobal:7001\t0", "SAP_CONFIG\tglobal:7002\tyes");
        assertThat(enabledFor(7001)).isFalse();
        assertThat(enabledOnOtherThread(7001)).isFalse();

        // 线程缓存优先于缓存服务，缓存服务优先于字典
        cacheService.setCache("SAP_CONFIG", "enableEasMainData:7001", 1);
        assertThat(enabledFor(7001)).isFalse();
        // The same thread still answers false from its own cache, while a fresh thread picks up
        // the cache service value 1.
        assertThat(enabledOnOtherThread(7001)).isTrue();
        // 线程缓存只保留到请求结束
        mockMvc.perform(get("/api/inventory/list"));
        assertThat(enabledFor(7001)).isTrue();

        // 字典值不是 0 或 1 时使用本地开关
        sapConfigProperties.getGlobal().setEnabled(false);
        assertThat(enabledFor(7002)).isFalse();
        // User 7003 has no dictionary row, so like 7002 it falls back to the local switch.
        assertThat(enabledFor(7003)).isFalse();
        sapConfigProperties.getGlobal().setEnabled(true);
        assertThat(enabledFor(7004)).isTrue();
    }
}
