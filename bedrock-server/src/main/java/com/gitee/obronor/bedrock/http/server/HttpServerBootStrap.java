/*
 * Deploys the HTTP servers once Spring reports the application as started. It first hands the
 * application context to SpringContextUtils. Then, for each IHttpServer bean, it deploys
 * HttpServerVerticle with that bean's settings and Spring bean name as the deployment config, so
 * each verticle instance can fetch the same bean again. Deployment is asynchronous. serverMap
 * gains an entry, keyed by deployment id, only when a deployment callback reports success. close()
 * undeploys those ids and calls each server's onClose.
 */
package com.gitee.obronor.bedrock.http.server;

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

@Component
public class HttpServerBootStrap implements ApplicationListener<ApplicationStartedEvent> {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerBootStrap.class);
    private final Vertx vertx;
    /**
     * Deployment id to the server it runs. Written from Vert.x deployment callbacks and read in
     * close(), hence the concurrent map.
     */
    private final Map<String, IHttpServer> serverMap = new ConcurrentHashMap<>();

    public HttpServerBootStrap(Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public void onApplicationEvent(ApplicationStartedEvent applicationStartedEvent) {
        // Must run before start(), because start() and the deployed verticles look up beans
        // through SpringContextUtils.
        SpringContextUtils.init(applicationStartedEvent.getApplicationContext());
        start();
    }

    public void start() {
        List<IHttpServer> servers = SpringContextUtils.getBeansByType(IHttpServer.class);
        // With no IHttpServer beans nothing is deployed and serverMap stays empty.
        if (servers.size() == 0) {
            return;
        }
        for (IHttpServer server : servers) {
            JsonObject config = new JsonObject()
                    .put("port", server.port())
                    .put("staticPath", server.staticPath())
                    .put("staticRoot", server.staticRoot())
                    .put("apiPath", server.apiPath())
                    .put("asyncMode", server.asyncMode())
                    .put("beanName", SpringContextUtils.getBeanName(IHttpServer.class, server));
            // An instanceNum of 0 or less still deploys one instance: Math.max(0, 1) gives 1.
            // Every instance gets the same config and listens on the same port.
            DeploymentOptions deploymentOptions = new DeploymentOptions()
                    .setInstances(Math.max(server.instanceNum(), 1))
                    .setConfig(config);

            // The verticle is named by class, so Vert.x creates the instances rather than Spring.
            // The beanName in the config is how each one finds its IHttpServer.
            vertx.deployVerticle("com.gitee.obronor.bedrock.http.server.HttpServerVerticle", deploymentOptions, res -> {
                if (res.succeeded()) {
                    LOGGER.info("HTTP server started at '{}'", server.port());
                    server.onStart();
                    // Only successful deployments are recorded, so close() never undeploys an id
                    // that failed to start.
                    serverMap.put(res.result(), server);
                } else {
                    Throwable e = res.cause();
                    LOGGER.error("Failed to start HTTP server at '{}'", server.port(), e);
                    server.onStartError(e);
                }
            });
        }
    }

    public void close() {
        if (serverMap.size() == 0) {
            return;
        }
        serverMap.forEach((id, server) -> {
            try {
                // undeploy is asynchronous. onClose runs right after the request is made, without
                // waiting for the undeploy to finish. The catch only sees exceptions thrown
                // synchronously.
                vertx.undeploy(id);
                server.onClose();
            } catch (Exception ignored) {
                // ignore
            }
        });
        serverMap.clear();
    }
}
