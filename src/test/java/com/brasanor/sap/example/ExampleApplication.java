/*
 * Minimal Spring Boot host that picks up the starter through auto-configuration and supplies an
 * in-memory ICacheService bean in place of the host's cache library.
 */
package com.brasanor.sap.example;

import com.brasanor.huieryun.cache.api.ICacheService;
import com.brasanor.huieryun.cache.api.InMemoryCacheService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例宿主应用：引入 starter 后的最小 Spring Boot 应用
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 真实宿主由缓存库提供，这里用 stubs/ 中的内存实现
     */
    @Bean
    public ICacheService cacheService() {
        return new InMemoryCacheService();
    }
}
