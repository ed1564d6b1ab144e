package com.gitee.obronor.bedrock.mqtt.client;

import io.vertx.mqtt.MqttClient;
import io.vertx.mqtt.messages.MqttPublishMessage;

import java.util.List;

/**
 * Interface of mqtt client
 *
 **/
public interface IMqttClient {
    /**
     * Server host
     * @return host itself
     */
    String host();

    /**
     * Server port
     * @return port itself
     */
    int port();

    /**
     * Client id
     * @return client id itself
     */
    String clientId();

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
     * Subscribed topics
     * @return topics itself
     */
    List<String> topics();

    /**
     * Connect callback
     * @param mqttClient mqtt client instance
     */
    void onConnect(MqttClient mqttClient);

    /**
     * Message callback
     * @param publishMessage publish message packet
     */
    void onMessage(MqttPublishMessage publishMessage);

    /**
     * Exception callback
     * @param throwable exception instance
     */
    void onError(Throwable throwable);

}
