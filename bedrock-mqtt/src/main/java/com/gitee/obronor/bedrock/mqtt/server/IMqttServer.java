package com.gitee.obronor.bedrock.mqtt.server;

import io.vertx.mqtt.MqttAuth;
import io.vertx.mqtt.MqttTopicSubscription;
import io.vertx.mqtt.messages.MqttPublishMessage;

import java.util.List;

/**
 * Interface of mqtt server
 *
 **/
public interface IMqttServer {
    /**
     * Server port
     * @return port itself
     */
    int port();

    /**
     * Number of verticle instances to deploy
     * @return value int
     */
    default int instanceNum() {
        // Each instance is a separate MqttServerVerticle given the same port, username and
        // password. Each instance looks up this same bean by name, so all of them share one
        // callback object. MqttServerBootStrap raises values below 1 to 1.
        return 1;
    }

    /**
     * Server username
     * @return username itself
     */
    String username();

    /**
     * Server password
     * @return password itself
     */
    String password();

    /**
     * Server started callback
     */
    void onStart();

    /**
     * Start failed callback
     * @param exception exception instance
     */
    void onStartError(Throwable exception);

    /**
     * Connected callback
     * @param clientInfo client info
     */
    void onConnect(MqttClientInfo clientInfo);

    /**
     * Reject callback
     * @param clientInfo client info
     * @param mqttAuth auth info
     */
    void onReject(MqttClientInfo clientInfo, MqttAuth mqttAuth);

    /**
     * Disconnected callback
     * @param clientInfo client info
     */
    void onDisconnect(MqttClientInfo clientInfo);

    /**
     * Subscribe callback
     * @param clientInfo client info
     * @param mqttTopicSubscriptions subscribed topics
     */
    void onSubscribe(
        MqttClientInfo clientInfo,
        List<MqttTopicSubscription> mqttTopicSubscriptions);

    /**
     * Unsubscribe callback
     * @param clientInfo client info
     * @param topics unsubscribed topics
     */
    void onUnsubscribe(MqttClientInfo clientInfo, List<String> topics);

    /**
     * Publish message callback
     * @param clientInfo client info
     * @param publishMessage publish message packet
     */
    void onPublish(MqttClientInfo clientInfo, MqttPublishMessage publishMessage);

    /**
     * Exception callback
     * @param throwable exception instance
     */
    void onError(Throwable throwable);

    /**
     * Server close callback
     */
    void onClose();
}
