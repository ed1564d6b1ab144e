/*
 * Runs one MQTT broker instance per deployed verticle: it reads port, credentials and a bean name
 * from its deployment config, looks the IMqttServer bean up by that name and listens on the port.
 * Each connection gets handlers that check credentials, keep MqttClientManager's registry current,
 * acknowledge QoS 1 and 2 publishes, forward each received message and report events to the bean.
 * The start promise completes only when listening succeeds.
 */
package com.gitee.obronor.bedrock.mqtt.server;

import com.gitee.obronor.bedrock.core.util.SpringContextUtils;
import com.gitee.obronor.bedrock.mqtt.server.manager.MqttClientManager;

import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.SocketAddress;
import io.vertx.mqtt.MqttAuth;
import io.vertx.mqtt.MqttEndpoint;
import io.vertx.mqtt.MqttServer;

/**
 * Mqtt server main entrance
 *
 **/

public class MqttServerVerticle extends AbstractVerticle {

    private MqttServer server;

    private IMqttServer endpoint;

    @Override
    public void start(Promise<Void> promise) throws Exception {
        try {
            JsonObject config = config();
            // These keys are the ones MqttServerBootStrap puts into the deployment config.
            String beanName = config.getString("beanName");
            Integer port = config.getInteger("port");
            String username = config.getString("username");
            String password = config.getString("password");

            Object bean = SpringContextUtils.getBean(beanName);
            // A missing bean fails the promise instead of throwing, so the bootstrap's deploy
            // callback receives the error.
            if (bean == null) {
                promise.fail(new IllegalArgumentException(String.format("Could not find bean named '%s'", beanName)));
            }else {
                endpoint = (IMqttServer) bean;

                // With several deployed instances each creates its own server on the same port,
                // and Vert.x spreads incoming connections among them.
                this.server = MqttServer.create(vertx);
                this.server
                    .endpointHandler(mqttEndpoint -> onEndpoint(mqttEndpoint, username, password))
                    .listen(port, res -> {
                        if (!res.succeeded()) {
                            promise.fail(res.cause());
                        }else {
                            promise.complete();
                        }
                    });
            }
        }catch (Exception e) {
            promise.fail(e);
        }
    }

    /**
     * All handlers are registered inside the endpoint handler, before the client is accepted or
     * rejected. Rejected clients get them too.
     */
    private void onEndpoint(MqttEndpoint mqttEndpoint, String username, String password) {
        // Connect handling runs last so the other handlers are already in place when accept lets
        // the client send packets.
        onClientDisConnect(mqttEndpoint);
        onClientSubscribe(mqttEndpoint);
        onClientUnsubscribe(mqttEndpoint);
        onClientMessage(mqttEndpoint);
        onClientPublish(mqttEndpoint);
        onException(mqttEndpoint);
        onClientConnect(mqttEndpoint, username, password);
    }

    private void onException(MqttEndpoint mqttEndpoint) {
        mqttEndpoint.exceptionHandler(this.endpoint::onError);
    }

    private void onClientConnect(MqttEndpoint client, String username, String password) {
        String clientId = client.clientIdentifier();
        SocketAddress clientAddress = client.remoteAddress();
        // Both configured values must match exactly; otherwise the client is refused with the bad
        // username or password code and onReject gets the auth object, possibly null.
        MqttAuth auth = client.auth();
        // auth is null when the client sent no credentials
        if (auth != null && username.equals(auth.getUsername()) && password.equals(auth.getPassword())) {
            client.autoKeepAlive(true);
            // False tells the client no session is present; the endpoint joins MqttClientManager
            // only after accept, so rejected clients are never added.
            client.accept(false);
            MqttClientManager.add(client);
            this.endpoint.onConnect(new MqttClientInfo(clientId, clientAddress));
        }else {
            client.reject(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD);
            this.endpoint.onReject(new MqttClientInfo(clientId, clientAddress), auth);
        }
    }

    private void onClientDisConnect(MqttEndpoint client) {
        String clientId = client.clientIdentifier();
        SocketAddress clientAddress = client.remoteAddress();
        // Id and address are captured when handlers are registered, so the disconnect callback can
        // still report them.
        client.disconnectHandler(v -> {
            MqttClientManager.remove(client);
            endpoint.onDisconnect(new MqttClientInfo(clientId, clientAddress));
        });
    }

    private void onClientSubscribe(MqttEndpoint client) {
        // Auto ack sends SUBACK for each subscribe request, so the handler only records the topics
        // and notifies the bean.
        client.subscriptionAutoAck(true);
        String clientId = client.clientIdentifier();
        SocketAddress clientAddress = client.remoteAddress();
        client.subscribeHandler(subscribe -> {
            MqttClientManager.subscribe(client, subscribe);
            endpoint.onSubscribe(new MqttClientInfo(clientId, clientAddress), subscribe.topicSubscriptions());
        });
    }

    private void onClientUnsubscribe(MqttEndpoint client) {
        String clientId = client.clientIdentifier();
        SocketAddress clientAddress = client.remoteAddress();
        client.unsubscribeHandler(unsubscribe -> {
            MqttClientManager.unsubscribe(client, unsubscribe);
            // UNSUBACK is sent by hand, after the registry has dropped the topics.
            client.unsubscribeAcknowledge(unsubscribe.messageId());
            endpoint.onUnsubscribe(new MqttClientInfo(clientId, clientAddress), unsubscribe.topics());
        });
    }

    private void onClientPublish(MqttEndpoint client) {
        // Covers messages this server sends to the client: for QoS 2, a PUBREC from the client is
        // answered with PUBREL, while PUBACK and PUBCOMP need no action.
        client
            .publishAcknowledgeHandler(messageId -> {})
            .publishReceivedHandler(client::publishRelease)
            .publishCompletionHandler(messageId -> {});
    }

    private void onClientMessage(MqttEndpoint client) {
        String clientId = client.clientIdentifier();
        SocketAddress clientAddress = client.remoteAddress();
        client
            .publishHandler(message -> {
                // QoS 1 is answered with PUBACK and QoS 2 with PUBREC; QoS 0 gets no reply. For
                // QoS 2 the client's PUBREL then triggers PUBCOMP through the release handler
                // below.
                if (message.qosLevel() == MqttQoS.AT_LEAST_ONCE) {
                    client.publishAcknowledge(message.messageId());
                }else if (message.qosLevel() == MqttQoS.EXACTLY_ONCE) {
                    client.publishReceived(message.messageId());
                }
                // The QoS passed for forwarding is QoS 1 whatever level the message arrived at.
                MqttClientManager.distributeMsg(client, message, MqttQoS.AT_LEAST_ONCE);
                endpoint.onPublish(new MqttClientInfo(clientId, clientAddress), message);
            })
            .publishReleaseHandler(client::publishComplete);
    }

    @Override
    public void stop() throws Exception {
        server.close();
    }

}
