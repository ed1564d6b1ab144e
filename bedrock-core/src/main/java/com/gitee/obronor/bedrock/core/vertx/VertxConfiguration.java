/*
 * Builds the Vertx instance exposed as a Spring bean, which UdpServerBootStrap receives through
 * its constructor. Pool sizes and the blocked-thread check interval come from VertxProperties.
 */
package com.gitee.obronor.bedrock.core.vertx;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Vertx SpringBoot 配置类
 */
@Configuration
public class VertxConfiguration {
    @Bean
    public Vertx vertx(VertxProperties vertxProperties){
        VertxOptions options = new VertxOptions()
                .setWorkerPoolSize(vertxProperties.getWorkerPoolSize())
                .setInternalBlockingPoolSize(vertxProperties.getInternalBlockingPoolSize())
                .setBlockedThreadCheckInterval(vertxProperties.getBlockedThreadCheckInterval())
                .setPreferNativeTransport(true);
        return Vertx.vertx(options);
    }
}
