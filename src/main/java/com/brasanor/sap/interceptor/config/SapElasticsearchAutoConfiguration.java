/*
 * Registers an Elasticsearch interceptor bean for the SAP aspect, but only when AspectJ's Aspect
 * annotation is on the classpath and sap.enabled is not set to something other than true. It also
 * turns on class-based proxies. The bean is skipped if another SapEsInterceptor bean already
 * exists or if sap.elasticsearch.enabled is set to anything but true.
 */
package com.brasanor.sap.interceptor.config;

import com.brasanor.sap.interceptor.context.SapServiceContextProvider;
import com.brasanor.sap.interceptor.elasticsearch.SapEsInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * SAP Elasticsearch拦截器自动配置
 * 
 * 根据配置自动启用/禁用SAP相关的自动配置
 */
@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@ConditionalOnClass(name = "org.aspectj.lang.annotation.Aspect")
@ConditionalOnProperty(name = "sap.enabled", havingValue = "true", matchIfMissing = true)
public class SapElasticsearchAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(SapElasticsearchAutoConfiguration.class);

    /**
     * 创建SAP ES拦截器
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "sap.elasticsearch.enabled", havingValue = "true", matchIfMissing = true)
    public SapEsInterceptor sapEsInterceptor(SapConfigProperties sapConfigProperties, 
                                            SapServiceContextProvider serviceContextProvider,
                                            SapGlobalConfigProvider sapGlobalConfigProvider) {
        logger.info("正在初始化SAP Elasticsearch切面拦截器...");
        // Spring must supply all three parameter beans; if any of them is missing, context startup
        // fails before this line runs.
        SapEsInterceptor interceptor = new SapEsInterceptor(sapConfigProperties, serviceContextProvider, sapGlobalConfigProvider);
        logger.info("SAP Elasticsearch切面拦截器初始化完成");
        // The placeholder defers building the settings string until debug logging is enabled.
        logger.debug("ES拦截器配置: {}", sapConfigProperties.getElasticsearch());
        // With no scope annotation, this instance becomes the context's single shared interceptor.
        return interceptor;
    }
}
