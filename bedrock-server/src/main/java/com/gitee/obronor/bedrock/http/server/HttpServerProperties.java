/*
 * Holds the http-prefixed settings that Spring binds through these setters, starting from port
 * 8080, static root "static", and enable and reactiveMode both false. The bean is registered
 * unless a property named http is set to false.
 */
package com.gitee.obronor.bedrock.http.server;

import io.vertx.core.impl.cpu.CpuCoreSensor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from "http.*" properties. instanceNum defaults to twice the core count, so 8 cores give
 * 16.
 */
@Component
@ConditionalOnProperty(value = "http", matchIfMissing = true)
@ConfigurationProperties(prefix ="http")
public class HttpServerProperties {

    // 默认关闭
    private boolean enable = false;
    // HTTP服务监听端口
    private int port = 8080;
    // HTTP服务实例数量
    private int instanceNum = 2 * CpuCoreSensor.availableProcessors();
    // 静态资源存放根路径
    private String staticRoot = "static";
    // 是否默认使用响应式HTTP服务
    private boolean reactiveMode = false;

    public int getPort() {
        return port;
    }

    /**
     * Stored without checks, so zero or an out-of-range port is kept as given.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public String getStaticRoot() {
        return staticRoot;
    }

    public void setStaticRoot(String staticRoot) {
        this.staticRoot = staticRoot;
    }

    public int getInstanceNum() {
        return instanceNum;
    }

    /**
     * No lower bound is applied here, so a zero or negative value is stored unchanged.
     */
    public void setInstanceNum(int instanceNum) {
        this.instanceNum = instanceNum;
    }

    public boolean isReactiveMode() {
        return reactiveMode;
    }

    public void setReactiveMode(boolean reactiveMode) {
        this.reactiveMode = reactiveMode;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Only records the flag; nothing in this class acts on it.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
