package com.brasanor.sap.interceptor.context;

import static org.assertj.core.api.Assertions.assertThat;

import com.brasanor.sap.interceptor.config.SapInterceptorAutoConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.assertj.core.api.InstanceOfAssertFactories;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * 上下文提供者的选择、线程间传递与线程池包装
 */
class ServiceContextProviderTest {

    private static Object readOnNewThread(SapServiceContextProvider provider) throws Exception {
        FutureTask<Object> read = new FutureTask<>(() -> provider.getAttachment("sap-flag"));
        new Thread(read).start();
        return read.get();
    }

    @ParameterizedTest
    @CsvSource({"false, SapDefaultServiceContextProvider, false", "true, SapTransmittableServiceContextProvider, true"})
    void providerChosenByPropertyKeepsOrInheritsValues(String transmittable, String type, boolean inherited) {
        new ApplicationContextRunner()
                .withUserConfiguration(SapInterceptorAutoConfiguration.SapServiceContextConfiguration.class)
                .withPropertyValues("ocs.sap.context.transmittable=" + transmittable)
                .run(context -> {
                    SapServiceContextProvider provider = context.getBean(SapServiceContextProvider.class);
                    assertThat(provider.getClass().getSimpleName()).isEqualTo(type);
                    provider.setAttachment("sap-flag", "t.f");
                    try {
                        assertThat(readOnNewThread(provider)).isEqualTo(inherited ? "t.f" : null);
                        assertThat((Object) provider.getAttachment("sap-flag")).isEqualTo("t.f");
                        // 批量设置时 null 值视为移除
                        Map<String, Object> attachments = new HashMap<>();
                        attachments.put("sap-flag", "t.g");
                        attachments.put("other", null);
                        provider.setAttachments(attachments);
                        assertThat(provider.getAttachments()).containsOnly(Map.entry("sap-flag", "t.g"));
                    } finally {
                        provider.clear();
                    }
                });
    }

    @Test
    void executorWrapperHandsContextToPooledThreadAndClearsIt() throws Exception {
        SapServiceContextProvider provider = new SapDefaultServiceContextProvider();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        AtomicReference<Object> inTask = new AtomicReference<>();
        AtomicReference<Object> afterTask = new AtomicReference<>("not run");
        provider.setAttachment("sap-flag", "t.f");
        try {
            SapContextExecutorWrapper.wrap(pool, provider).execute(() -> inTask.set(provider.getAttachment("sap-flag")));
            pool.execute(() -> afterTask.set(provider.getAttachments()));
            // 任务在提交线程上执行时，提交线程的上下文保留
            SapContextExecutorWrapper.wrap(Runnable::run, provider).execute(() -> { });
            assertThat((Object) provider.getAttachment("sap-flag")).isEqualTo("t.f");
        } finally {
            provider.clear();
            pool.shutdown();
        }
        assertThat(pool.awaitTermination(5, TimeUnit.SECONDS)).isTrue();
        assertThat(inTask.get()).isEqualTo("t.f");
        assertThat(afterTask.get()).asInstanceOf(InstanceOfAssertFactories.MAP).isEmpty();
    }
}
