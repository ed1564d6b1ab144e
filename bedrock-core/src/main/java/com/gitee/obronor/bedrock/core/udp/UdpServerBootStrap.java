/*
 * Starts and stops one UDP server for each IUdpServer bean once the Spring application has
 * started. The start event first hands the application context to SpringContextUtils, which both
 * start() and each deployed UdpServerVerticle use to look up beans, so it must be initialized
 * before any deployment. Each bean gets its own verticle deployment. Successful deployment IDs are
 * remembered so close() can undeploy them and notify their beans.
 */
package com.gitee.obronor.bedrock.core.udp;

import com.gitee.obronor.bedrock.core.util.SpringContextUtils;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * SpringBoot 启动监听
 */
@Component
public class UdpServerBootStrap implements ApplicationListener<ApplicationStartedEvent> {

    private final static Logger LOGGER = LoggerFactory.getLogger(UdpServerBootStrap.class);

    private final Vertx vertx;

    /**
     * Maps deployment ID to server. It is written only by successful deployment callbacks, which
     * Vert.x runs on its own threads, and is read and cleared by close().
     */
    private final Map<String, IUdpServer> serverMap = new ConcurrentHashMap<>();

    public UdpServerBootStrap(Vertx vertx){
        this.vertx = vertx;
    }

    @Override
    public void onApplicationEvent(ApplicationStartedEvent applicationStartedEvent) {
        // Init Spring Context Util
        SpringContextUtils.init(applicationStartedEvent.getApplicationContext());
        // Start Udp Server
        start();
    }

    public void start() {
        List<IUdpServer> servers = SpringContextUtils.getBeansByType(IUdpServer.class);
        if(servers.size() == 0){
            return;
        }
        servers.forEach(server -> {
            // The verticle looks the server up by the name Spring holds it under.
            JsonObject config = new JsonObject()
                    .put("host", server.host())
                    .put("port", server.port())
                    .put("beanName", SpringContextUtils.getBeanName(IUdpServer.class, server));
            DeploymentOptions deploymentOptions = new DeploymentOptions().setConfig(config);
            // Deployed by class name, so Vert.x creates the verticle itself rather than Spring.
            // Deployment is asynchronous, and start() returns before any socket is bound.
            vertx.deployVerticle("com.gitee.obronor.bedrock.core.udp.UdpServerVerticle", deploymentOptions, res -> {
                if(res.succeeded()){
                    LOGGER.info("UDP server started at '{}:{}'", server.host(), server.port());
                    server.onStart();
                    // Failed deployments are never recorded here, so close() does not touch them.
                    serverMap.put(res.result(), server);
                } else {
                    Throwable e = res.cause();
                    LOGGER.error("Failed to start UDP server at '{}:{}'", server.host(), server.port(), e);
                    server.onStartError(e);
                }
            });
        });
    }

    public void close() {
        if(serverMap.size() == 0){
            return;
        }
        serverMap.forEach((id, server) -> {
            try {
                // undeploy is asynchronous, so onClose runs as soon as the request is made, not
                // after the socket has closed.
                vertx.undeploy(id);
                server.onClose();
            } catch (Exception e) {
            }
        });
        serverMap.clear();
    }
}
