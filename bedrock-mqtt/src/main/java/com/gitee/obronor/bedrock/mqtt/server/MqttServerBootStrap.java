package com.gitee.obronor.bedrock.mqtt.server;

import com.gitee.obronor.bedrock.core.util.SpringContextUtils;
import com.gitee.obronor.bedrock.mqtt.client.MqttClientBootStrap;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Deploys the mqtt servers and then starts the mqtt clients
 *
 **/
@Component
public class MqttServerBootStrap implements ApplicationListener<ApplicationStartedEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MqttServerBootStrap.class);

    private final Vertx vertx;

    private final MqttClientBootStrap mqttClientBootStrap;

    /**
     * Keyed by the deployment id from deployVerticle, so close() can undeploy each server. Only
     * successful deployments are added.
     */
    private final Map<String, IMqttServer> serverMap = new ConcurrentHashMap<>();

    public MqttServerBootStrap(Vertx vertx, MqttClientBootStrap mqttClientBootStrap) {
        this.vertx = vertx;
        this.mqttClientBootStrap = mqttClientBootStrap;
    }

    /**
     * Initializes the spring context holder and starts all mqtt servers
     * @param applicationStartedEvent event
     */
    @Override
    public void onApplicationEvent(ApplicationStartedEvent applicationStartedEvent) {

        // Must run before start(), which looks up beans through SpringContextUtils.
        // MqttServerVerticle also depends on this to find its bean.
        SpringContextUtils.init(applicationStartedEvent.getApplicationContext());
        try {
            this.start();
        }catch (Exception e) {
            LOGGER.error("Failed to deploy mqtt servers", e);
        }
    }

    /**
     * Start when spring boot starts, or it could be started manually in vertx code
     * @throws Exception exception
     */
    public void start() throws Exception {
        List<IMqttServer> servers = SpringContextUtils.getBeansByType(IMqttServer.class);
        if (servers.size() == 0) {
            return;
        }

        // Counted down once per server when its deployment has succeeded or failed, or when the
        // deploy call throws, so await returns once every server is listening or has failed.
        CountDownLatch latch = new CountDownLatch(servers.size());
        for (IMqttServer server : servers) {
            try {
                // beanName is the name Spring holds the server under; the verticle finds its
                // server bean by this name.
                JsonObject config = new JsonObject()
                    .put("port", server.port())
                    .put("username", server.username())
                    .put("password", server.password())
                    .put("beanName", SpringContextUtils.getBeanName(IMqttServer.class, server));

                // instanceNum below 1 becomes 1, e.g. 0 -> 1.
                DeploymentOptions deploymentOptions = new DeploymentOptions()
                    .setInstances(Math.max(server.instanceNum(), 1))
                    .setConfig(config);
                // The callback runs later, once all requested instances have started or one has
                // failed.
                vertx.deployVerticle("com.gitee.obronor.bedrock.mqtt.server.MqttServerVerticle", deploymentOptions, res -> {
                    latch.countDown();
                    if (res.succeeded()) {
                        LOGGER.info("MQTT server started at '{}'", server.port());
                        server.onStart();
                        serverMap.put(res.result(), server);
                    }else {
                        Throwable e = res.cause();
                        LOGGER.error("Failed to start MQTT server at '{}'", server.port(), e);
                        server.onStartError(e);
                    }
                });
            }catch (Exception e) {
                server.onError(e);
                latch.countDown();
            }
        }
        latch.await();

        // Clients start only after the server loop and the latch.
        mqttClientBootStrap.start();
    }

    /**
     * Undeploy all deployed mqtt servers
     */
    public void close () {
        if (serverMap.size() == 0) {
            return;
        }

        serverMap.forEach((id, server) -> {
            try {
                // undeploy is not awaited, so onClose runs as soon as it is requested. An
                // exception from one server does not stop the rest.
                vertx.undeploy(id);
                server.onClose();
            }catch (Exception ignored) {}
        });
        serverMap.clear();
    }

}
