/*
 * Wires the SAP context machinery into a Spring Boot application when ocs.sap.enabled is true or
 * absent. The ocs.sap.context.transmittable property chooses the SapServiceContextProvider. Each
 * interceptor built here receives that provider, so they all read and write the same per-thread
 * attachments. The header and path interceptors are registered for every request path. The MyBatis
 * limit interceptor is attached to each SqlSessionFactory through a bean post-processor. A Feign
 * client for the dictionary query API is built by service name, with an optional fixed URL. The
 * MyBatis and Feign interceptor parts stay off unless their own enabled property is true.
 */
package com.brasanor.sap.interceptor.config;

import com.brasanor.sap.interceptor.context.SapDefaultServiceContextProvider;
import com.brasanor.sap.interceptor.context.SapServiceContextAdapter;
import com.brasanor.sap.interceptor.context.SapServiceContextProvider;
import com.brasanor.sap.interceptor.context.SapTransmittableServiceContextProvider;
import com.brasanor.sap.interceptor.controller.SapDictController;
import com.brasanor.sap.interceptor.elasticsearch.SapEsQueryHelper;
import com.brasanor.sap.interceptor.feign.IPcpDictExtQueryApi;
import com.brasanor.sap.interceptor.feign.SapFeignInterceptor;
import com.brasanor.sap.interceptor.mybatis.SapLimitInterceptor;
import com.brasanor.sap.interceptor.web.SapHeaderInterceptor;
import com.brasanor.sap.interceptor.web.SapPathInterceptor;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * SAP拦截器自动配置类
 * 支持多种环境：普通Web、MyBatis、Feign
 */
@Configuration
@EnableConfigurationProperties(SapConfigProperties.class)
@ConditionalOnProperty(prefix = "ocs.sap", name = "enabled", havingValue = "true", matchIfMissing = true)
@ComponentScan(basePackageClasses = {SapDictConfig.class, SapDictManager.class, SapDictController.class,
        SapServiceContextAdapter.class, SapEsQueryHelper.class})
@EnableScheduling
public class SapInterceptorAutoConfiguration {

    // Static so the nested static configuration classes below can log through the same logger.
    private static final Logger log = LoggerFactory.getLogger(SapInterceptorAutoConfiguration.class);

    // ==================== Web 环境 Bean（基于 Servlet） ====================

    /**
     * SAP请求头拦截器 - Web环境
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(name = "org.springframework.web.servlet.HandlerInterceptor")
    public SapHeaderInterceptor sapHeaderInterceptor(
            SapConfigProperties sapConfigProperties,
            SapServiceContextProvider serviceContextProvider,
            SapGlobalConfigProvider sapGlobalConfigProvider) {
        log.debug("sapHeaderInterceptor");
        // @ConditionalOnMissingBean lets an application supply its own SapHeaderInterceptor. The
        // class condition names HandlerInterceptor as a string, so checking it does not require
        // that class to be loadable.
        return new SapHeaderInterceptor(sapConfigProperties, serviceContextProvider, sapGlobalConfigProvider);
    }

    /**
     * SAP路径拦截器 - Web环境
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnClass(name = "org.springframework.web.servlet.HandlerInterceptor")
    public SapPathInterceptor sapPathInterceptor(
            SapConfigProperties sapConfigProperties,
            SapServiceContextProvider serviceContextProvider,
            SapGlobalConfigProvider sapGlobalConfigProvider) {
        log.debug("sapPathInterceptor");
        // Built from the same three collaborators as the header interceptor, so both see one
        // context provider and one configuration.
        return new SapPathInterceptor(sapConfigProperties, serviceContextProvider, sapGlobalConfigProvider);
    }

    // ==================== 服务上下文配置 ====================

    /**
     * 服务上下文提供者配置
     */
    @Configuration
    public static class SapServiceContextConfiguration {

        /**
         * InheritableThreadLocal 实现
         * 适用于：手动创建线程
         */
        @Bean
        @ConditionalOnMissingBean
        @ConditionalOnProperty(prefix = "ocs.sap.context", name = "transmittable", havingValue = "true")
        public SapServiceContextProvider sapTransmittableServiceContextProvider() {
            // Chosen when ocs.sap.context.transmittable is true. Threads created by a thread that
            // holds attachments then start with a copy of them.
            return new SapTransmittableServiceContextProvider();
        }

        /**
         * ThreadLocal 实现（默认）
         * 适用于：同步调用场景
         */
        @Bean
        @ConditionalOnMissingBean
        @ConditionalOnProperty(prefix = "ocs.sap.context", name = "transmittable", havingValue = "false", matchIfMissing = true)
        public SapServiceContextProvider sapDefaultServiceContextProvider() {
            // This is the default when the property is absent or false. Any other value, such as
            // "yes", matches neither method, so no provider is registered here and an
            // application-supplied SapServiceContextProvider is needed by every bean that takes
            // one.
            return new SapDefaultServiceContextProvider();
        }
    }

    // ==================== Web 拦截器注册 ====================

    /**
     * Web MVC拦截器配置
     */
    @Configuration
    @ConditionalOnClass(name = "org.springframework.web.servlet.HandlerInterceptor")
    public static class SapWebInterceptorConfiguration implements WebMvcConfigurer {

        private final SapHeaderInterceptor sapHeaderInterceptor;
        private final SapPathInterceptor sapPathInterceptor;

        public SapWebInterceptorConfiguration(
                SapHeaderInterceptor sapHeaderInterceptor,
                SapPathInterceptor sapPathInterceptor) {
            this.sapHeaderInterceptor = sapHeaderInterceptor;
            this.sapPathInterceptor = sapPathInterceptor;
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            registry.addInterceptor(sapHeaderInterceptor)
                    .addPathPatterns("/**");
            registry.addInterceptor(sapPathInterceptor)
                    .addPathPatterns("/**");
        }
    }

    // ==================== MyBatis 环境 Bean ====================

    /**
     * SAP MyBatis拦截器自动注册（无侵入）
     */
    @Configuration
    @ConditionalOnClass(SqlSessionFactory.class)
    @ConditionalOnProperty(prefix = "ocs.sap.mybatis", name = "enabled", havingValue = "true")
    @AutoConfigureAfter(name = "org.mybatis.spring.boot.autoconfigure.MybatisAutoConfiguration")
    public static class SapMybatisInterceptorConfiguration {
        /**
         * SAP Limit拦截器
         */
        @Bean
        @ConditionalOnMissingBean
        public SapLimitInterceptor sapLimitInterceptor(
                SapConfigProperties sapConfigProperties ,
                SapServiceContextProvider serviceContextProvider,
                SapGlobalConfigProvider sapGlobalConfigProvider) {
            // The whole MyBatis part needs ocs.sap.mybatis.enabled set to true; with no
            // matchIfMissing, an absent property disables it.
            log.debug("sapLimitInterceptor");
            return new SapLimitInterceptor(sapConfigProperties, serviceContextProvider, sapGlobalConfigProvider);
        }

        /**
         * 通过BeanPostProcessor为所有SqlSessionFactory添加拦截器
         */
        @Bean
        public SqlSessionFactoryBeanPostProcessor sapLimitInterceptorRegistration(
                SapLimitInterceptor sapLimitInterceptor) {
            log.debug("sapLimitInterceptorRegistration");
            // The post-processor holds the interceptor bean, so the interceptor exists before any
            // SqlSessionFactory is post-processed, and every factory gets this one shared
            // instance.
            return new SqlSessionFactoryBeanPostProcessor(sapLimitInterceptor);
        }

        /**
         * SqlSessionFactory后处理器
         */
        private static class SqlSessionFactoryBeanPostProcessor implements BeanPostProcessor {

            private final SapLimitInterceptor sapLimitInterceptor;

            public SqlSessionFactoryBeanPostProcessor(SapLimitInterceptor sapLimitInterceptor) {
                this.sapLimitInterceptor = sapLimitInterceptor;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                // Beans of any other type pass through untouched. When there are several
                // SqlSessionFactory beans, each one gets the interceptor added.
                if (bean instanceof SqlSessionFactory) {
                    SqlSessionFactory sqlSessionFactory = (SqlSessionFactory) bean;
                    // Runs after each factory has initialised, so the interceptor is added to the
                    // plugin chain after any plugins the factory already configured, unless MyBatis
                    // auto-configuration has already put this bean there.
                    if (!sqlSessionFactory.getConfiguration().getInterceptors().contains(sapLimitInterceptor)) {
                        sqlSessionFactory.getConfiguration().addInterceptor(sapLimitInterceptor);
                    }
                }
                // The original object is returned, not a proxy, so the factory bean keeps its
                // identity.
                return bean;
            }
        }
    }

    // ==================== Feign 环境 Bean ====================

    /**
     * Feign拦截器配置 - 需要 OpenFeign 依赖
     */
    @Configuration
    @ConditionalOnClass(name = "feign.RequestInterceptor")
    @ConditionalOnProperty(prefix = "ocs.sap.feign", name = "enabled", havingValue = "true")
    public static class SapFeignInterceptorConfiguration {

        @Bean
        @ConditionalOnMissingBean
        public SapFeignInterceptor sapFeignInterceptor(SapServiceContextProvider serviceContextProvider) {
            // Active only when feign.RequestInterceptor is on the classpath and
            // ocs.sap.feign.enabled is true. It receives the same context provider as the web
            // interceptors.
            log.debug("sapFeignInterceptor");
            return new SapFeignInterceptor(serviceContextProvider);
        }

    }

    /**
     * Feign 客户端配置
     */
    @Configuration
    public static class SapFeignClientConfiguration {

        /**
         * serviceName defaults to yundt-cube-center-data when its property is unset, and
         * serviceUrl defaults to an empty string.
         */
        private final String serviceName;
        private final String serviceUrl;

        public SapFeignClientConfiguration(
                @Value("${yundt.cube.center.data.api.name:yundt-cube-center-data}") String serviceName,
                @Value("${yundt.cube.center.data.api:}") String serviceUrl) {
            this.serviceName = serviceName;
            this.serviceUrl = serviceUrl;
        }

        @Bean
        public FeignClientBuilder feignClientBuilder(ApplicationContext applicationContext) {
            log.debug("sapFeignClientBuilder");
            // This bean has no @ConditionalOnMissingBean and no Feign flag. It is defined whenever
            // this configuration class is active.
            return new FeignClientBuilder(applicationContext);
        }

        /**
         * IPcpDictExtQueryApi
         */
        @Bean
        public IPcpDictExtQueryApi pcpDictExtQueryApi(FeignClientBuilder feignClientBuilder) {
            // The client is keyed by serviceName; with the defaults it is named
            // yundt-cube-center-data.
            FeignClientBuilder.Builder<IPcpDictExtQueryApi> builder = feignClientBuilder.forType(IPcpDictExtQueryApi.class, serviceName);
            // A blank or unset URL leaves the client addressed by serviceName alone. A non-blank
            // value sends its calls to that URL.
            if (StringUtils.isNotBlank(serviceUrl)) {
                builder.url(serviceUrl);
            }
            return builder.build();
        }
    }

}
