/*
 * Connects one Vert.x MQTT client per IMqttClient bean and, once the server accepts it, subscribes
 * the bean's topics and records the client so close can disconnect it. start only begins each
 * connection; results arrive later in the connect callback, which sends failures to the bean's
 * onError.
 */
package com.gitee.obronor.bedrock.mqtt.client;

import com.gitee.obronor.bedrock.core.util.SpringContextUtils;

import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.vertx.core.Vertx;
import io.vertx.mqtt.MqttClient;
import io.vertx.mqtt.MqttClientOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

@Component
public class MqttClientBootStrap {

    private final Vertx vertx;

    /**
     * Holds only clients whose connection was accepted; connect callbacks add to it while close
     * iterates it, and the copy-on-write list lets close walk a snapshot.
     */
    private final List<MqttClient> mqttClients = new CopyOnWriteArrayList<>();

    public MqttClientBootStrap(Vertx vertx) {
        this.vertx = vertx;
    }

    /**
     * Connect every IMqttClient bean to its server and subscribe its topics
     */
    public void start () {
        List<IMqttClient> clients = SpringContextUtils.getBeansByType(IMqttClient.class);
        if (clients.size() == 0) {
            return;
        }

        for (IMqttClient client : clients) {
            try {
                MqttClientOptions options = new MqttClientOptions();
                options.setAutoKeepAlive(true);
                options.setUsername(client.username());
                options.setPassword(client.password());
                options.setClientId(client.clientId());

                // Each bean gets its own client, so every connection carries that bean's own
                // client id and credentials.
                MqttClient mqttClient = MqttClient.create(vertx, options);
                mqttClient.connect(client.port(), client.host(), res -> {
                    if (!res.succeeded()) {
                        client.onError(res.cause());
                    }else {
                        MqttConnectReturnCode code = res.result().code();
                        // A completed connect can still carry a refusal code, such as bad
                        // credentials, which becomes an error instead of a subscription.
                        if (!MqttConnectReturnCode.CONNECTION_ACCEPTED.equals(code)) {
                            client.onError(new IllegalStateException(String.format("Failed to connect mqtt server, the response code was %s", code.toString())));
                        }else {
                            // With an empty topic list nothing is subscribed, yet the client is
                            // still recorded and onConnect still runs.
                            for (String topic : client.topics()) {
                                mqttClient
                                    .publishHandler(client::onMessage)
                                    .subscribe(topic, MqttQoS.AT_LEAST_ONCE.value());
                            }
                            mqttClients.add(mqttClient);
                            client.onConnect(mqttClient);
                        }
                    }
                });

            }catch (Exception e) {
                client.onError(e);
            }
        }
    }

    /**
     * Disconnect all connected clients
     */
    public void close() {
        if (mqttClients.size() == 0) {
            return;
        }
        for (MqttClient client : mqttClients) {
            // Clients whose connection already dropped are skipped here, but all of them are
            // removed from the list below.
            if (client.isConnected()) {
                client.disconnect();
            }
        }
        mqttClients.clear();
    }


}
