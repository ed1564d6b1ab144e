/*
 * Mutable holder that Spring fills through the setters below from keys under the vertx prefix.
 * Relaxed binding maps a key such as vertx.worker-pool-size onto workerPoolSize, which is how
 * UdpServerTest sets it. A key that is absent leaves its field untouched.
 */
package com.gitee.obronor.bedrock.core.vertx;

import io.vertx.core.VertxOptions;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from "vertx.*" properties; each default is the one VertxOptions uses.
 */
@Component
@ConfigurationProperties(prefix = "vertx")
public class VertxProperties {

    // worker 线程池大小
    private int workerPoolSize = VertxOptions.DEFAULT_WORKER_POOL_SIZE;
    // 内部阻塞线程池大小
    private int internalBlockingPoolSize = VertxOptions.DEFAULT_INTERNAL_BLOCKING_POOL_SIZE;
    // 阻塞线程检查间隔
    private long blockedThreadCheckInterval = VertxOptions.DEFAULT_BLOCKED_THREAD_CHECK_INTERVAL;

    public int getWorkerPoolSize() {
        return workerPoolSize;
    }

    /**
     * Any int is accepted and stored unchanged, so the UdpServerTest settings of 3 and 2 reach the
     * pools exactly as written.
     */
    public void setWorkerPoolSize(int workerPoolSize) {
        this.workerPoolSize = workerPoolSize;
    }

    public int getInternalBlockingPoolSize() {
        return internalBlockingPoolSize;
    }

    public void setInternalBlockingPoolSize(int internalBlockingPoolSize) {
        this.internalBlockingPoolSize = internalBlockingPoolSize;
    }

    public long getBlockedThreadCheckInterval() {
        return blockedThreadCheckInterval;
    }

    public void setBlockedThreadCheckInterval(long blockedThreadCheckInterval) {
        this.blockedThreadCheckInterval = blockedThreadCheckInterval;
    }
}
