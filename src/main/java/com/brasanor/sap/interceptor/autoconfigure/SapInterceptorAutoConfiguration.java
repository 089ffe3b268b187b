/*
 * Spring Boot auto-configuration that, when ocs.sap.enabled is true or unset, wires the SAP
 * interceptors around one ServiceContextProvider. A default thread-local provider is created only
 * if the application defines none. That provider and SapConfigProperties are handed by constructor
 * to the web and MyBatis nested configurations. The web configuration builds the header and path
 * interceptors as beans and registers whichever exist with Spring MVC, header first, while the
 * MyBatis configuration attaches its limit interceptor bean to every SqlSessionFactory in the
 * context.
 */
package com.brasanor.sap.interceptor.autoconfigure;

import com.brasanor.sap.interceptor.config.SapConfigProperties;
import com.brasanor.sap.interceptor.context.DefaultServiceContextProvider;
import com.brasanor.sap.interceptor.context.ServiceContextProvider;
import com.brasanor.sap.interceptor.mybatis.SapLimitInterceptor;
import com.brasanor.sap.interceptor.web.SapHeaderInterceptor;
import com.brasanor.sap.interceptor.web.SapPathInterceptor;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.boot.autoconfigure.MybatisAutoConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * SAP拦截器自动配置类
 * 
 * 提供SAP拦截器的自动配置，包括：
 * - SAP Header拦截器
 * - SAP Path拦截器
 * - SAP Limit拦截器（MyBatis）
 * 
 * 特性：
 * - 条件装配：基于配置属性和类路径自动配置
 * - 灵活配置：支持细粒度的拦截器开关控制
 */
@Configuration
@EnableConfigurationProperties(SapConfigProperties.class)
@ConditionalOnProperty(prefix = "ocs.sap", name = "enabled", havingValue = "true", matchIfMissing = true)
public class SapInterceptorAutoConfiguration {

    /**
     * Static, so the nested static configuration classes log through this same logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(SapInterceptorAutoConfiguration.class);

    /**
     * Runs once after this configuration bean is built, so the message appears only when
     * ocs.sap.enabled is true or absent.
     */
    @PostConstruct
    public void init() {
        logger.info("SAP拦截器自动配置已加载");
    }

    /**
     * 配置默认的ServiceContextProvider
     */
    @Bean
    @ConditionalOnMissingBean(ServiceContextProvider.class)
    public ServiceContextProvider serviceContextProvider() {
        logger.info("使用默认的ServiceContextProvider实现");
        // Reached only when no other ServiceContextProvider bean exists; an application-defined
        // provider takes its place and is what both nested configurations receive.
        return new DefaultServiceContextProvider();
    }

    /**
     * Web拦截器配置（HTTP请求处理）
     * 
     * 条件装配：
     * - 类路径中存在WebMvcConfigurer
     */
    @Configuration
    @ConditionalOnClass(name = "org.springframework.web.servlet.config.annotation.WebMvcConfigurer")
    public static class WebInterceptorConfiguration implements WebMvcConfigurer {

        /**
         * Passed unchanged into each interceptor built here, so the header and path interceptors
         * get the same properties and provider.
         */
        private final SapConfigProperties sapConfigProperties;
        private final ServiceContextProvider serviceContextProvider;

        public WebInterceptorConfiguration(SapConfigProperties sapConfigProperties, 
                                         ServiceContextProvider serviceContextProvider) {
            this.sapConfigProperties = sapConfigProperties;
            this.serviceContextProvider = serviceContextProvider;
        }

        /**
         * SAP Header拦截器
         */
        @Bean
        @ConditionalOnProperty(prefix = "ocs.sap.header", name = "enabled", havingValue = "true", matchIfMissing = false)
        public SapHeaderInterceptor sapHeaderInterceptor() {
            // Built only when ocs.sap.header.enabled is explicitly true; with the property missing
            // this bean does not exist.
            logger.info("注册SAP请求头拦截器");
            return new SapHeaderInterceptor(sapConfigProperties, serviceContextProvider);
        }

        /**
         * SAP Path拦截器
         */
        @Bean
        @ConditionalOnProperty(prefix = "ocs.sap.path", name = "enabled", havingValue = "true", matchIfMissing = true)
        public SapPathInterceptor sapPathInterceptor() {
            // Built unless ocs.sap.path.enabled is set to something other than true; a missing
            // property counts as enabled.
            logger.info("注册SAP路径拦截器");
            return new SapPathInterceptor(sapConfigProperties, serviceContextProvider);
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // 注册SAP Header拦截器（最高优先级）
            SapHeaderInterceptor headerInterceptor = null;
            try {
                // Because the class is a @Configuration, this call is routed through the container
                // to the registered bean; any exception is treated as the interceptor being
                // disabled, leaving the variable null so nothing is registered.
                headerInterceptor = sapHeaderInterceptor();
            } catch (Exception e) {
                // Header拦截器未启用
                logger.debug("SAP请求头拦截器未启用");
            }
            
            if (headerInterceptor != null) {
                // Spring MVC calls preHandle in ascending order value, so the header interceptor
                // at 1 runs before the path interceptor at 2.
                registry.addInterceptor(headerInterceptor).order(1);
                logger.info("SAP请求头拦截器已注册，优先级：1");
            }

            // 注册SAP Path拦截器
            SapPathInterceptor pathInterceptor = null;
            try {
                // Same pattern as the header lookup: a thrown exception leaves pathInterceptor
                // null and skips registration.
                pathInterceptor = sapPathInterceptor();
            } catch (Exception e) {
                // Path拦截器未启用
                logger.debug("SAP路径拦截器未启用");
            }
            
            if (pathInterceptor != null) {
                registry.addInterceptor(pathInterceptor).order(2);
                logger.info("SAP路径拦截器已注册，优先级：2");
            }
        }
    }

    /**
     * MyBatis拦截器配置（SQL处理）
     * 
     * 条件装配：
     * - 类路径中存在SqlSessionFactory
     * - 配置了ocs.sap.mybatis.enabled为true（默认启用）
     */
    @Configuration
    @ConditionalOnClass(SqlSessionFactory.class)
    @AutoConfigureAfter(MybatisAutoConfiguration.class)
    @ConditionalOnProperty(prefix = "ocs.sap.mybatis", name = "enabled", havingValue = "true", matchIfMissing = true)
    public static class MybatisInterceptorConfiguration {

        private final SapConfigProperties sapConfigProperties;
        private final ServiceContextProvider serviceContextProvider;

        public MybatisInterceptorConfiguration(SapConfigProperties sapConfigProperties,
                                             ServiceContextProvider serviceContextProvider) {
            this.sapConfigProperties = sapConfigProperties;
            this.serviceContextProvider = serviceContextProvider;
        }

        /**
         * SAP Limit拦截器
         */
        @Bean
        public SapLimitInterceptor sapLimitInterceptor() {
            logger.info("注册SAP MyBatis拦截器");
            return new SapLimitInterceptor(sapConfigProperties, serviceContextProvider);
        }

        /**
         * 将拦截器添加到所有SqlSessionFactory
         */
        @Autowired
        public void addInterceptor(List<SqlSessionFactory> sqlSessionFactoryList) {
            // Going through the @Configuration proxy returns the container's singleton, so the
            // contains check can match the instance MyBatis auto-configuration may already hold; a
            // fresh instance would not be equal under default object equality, and the interceptor
            // could be added twice.
            SapLimitInterceptor interceptor = sapLimitInterceptor();
            // Spring calls this method during bean creation with every SqlSessionFactory bean, so
            // each factory gets the interceptor.
            for (SqlSessionFactory sqlSessionFactory : sqlSessionFactoryList) {
                // MyBatis自动配置已把拦截器bean加入插件链时不再重复添加
                if (!sqlSessionFactory.getConfiguration().getInterceptors().contains(interceptor)) {
                    sqlSessionFactory.getConfiguration().addInterceptor(interceptor);
                    logger.info("SAP MyBatis拦截器已添加到SqlSessionFactory");
                }
            }
        }
    }

    /**
     * 兼容性配置
     */
    @Configuration
    @ConditionalOnProperty(prefix = "ocs.sap.compatibility", name = "enabled", havingValue = "true", matchIfMissing = false)
    public static class CompatibilityConfiguration {

        /**
         * Present only when ocs.sap.compatibility.enabled is explicitly true; this configuration
         * does nothing but log.
         */
        @PostConstruct
        public void init() {
            logger.info("SAP拦截器兼容性模式已启用");
        }
    }
}
