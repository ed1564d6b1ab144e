/*
 * Configures an MQTT server on the example.mqtt.port property with a username and password. It
 * logs its lifecycle: start or start failure, client connects, rejections, subscriptions,
 * unsubscriptions, publishes, disconnects, errors and close. It reads the same port and credential
 * properties as ExampleMqttClient, so the two agree without extra setup. No callback changes
 * messages, sessions or routing; each one only logs.
 */
package com.gitee.obronor.bedrock.example;

import com.gitee.obronor.bedrock.mqtt.server.IMqttServer;
import com.gitee.obronor.bedrock.mqtt.server.MqttClientInfo;

import io.vertx.mqtt.MqttAuth;
import io.vertx.mqtt.MqttTopicSubscription;
import io.vertx.mqtt.messages.MqttPublishMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ExampleMqttServer implements IMqttServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleMqttServer.class);

    /**
     * Same property as ExampleMqttClient's port, so both sides point at one port.
     */
    @Value("${example.mqtt.port}")
    private int port;

    /**
     * Shared with ExampleMqttClient; changing it here alone leaves the client sending a name this
     * server doesn't return.
     */
    @Value("${example.mqtt.username}")
    private String username;

    @Value("${example.mqtt.password}")
    private String password;

    @Override
    public int port() {
        return port;
    }

    @Override
    public String username() {
        return username;
    }

    @Override
    public String password() {
        return password;
    }

    @Override
    public void onStart() {
        LOGGER.info("MQTT server listening on {}", port);
    }

    @Override
    public void onStartError(Throwable exception) {
        LOGGER.error("MQTT server failed to start", exception);
    }

    @Override
    public void onConnect(MqttClientInfo clientInfo) {
        // The address comes from MqttClientInfo, next to the id, so a log line ties a client id to
        // where it connected from.
        LOGGER.info("MQTT client {} connected from {}", clientInfo.getId(), clientInfo.getAddress());
    }

    @Override
    public void onReject(MqttClientInfo clientInfo, MqttAuth mqttAuth) {
        // Only the client id is logged; the rejected credentials in mqttAuth stay out of the logs.
        LOGGER.info("MQTT client {} refused", clientInfo.getId());
    }

    @Override
    public void onDisconnect(MqttClientInfo clientInfo) {
        LOGGER.info("MQTT client {} disconnected", clientInfo.getId());
    }

    @Override
    public void onSubscribe(MqttClientInfo clientInfo, List<MqttTopicSubscription> mqttTopicSubscriptions) {
        // One line per requested subscription; the requested QoS is not logged.
        mqttTopicSubscriptions.forEach(s -> LOGGER.info("MQTT client {} subscribed to {}", clientInfo.getId(), s.topicName()));
    }

    @Override
    public void onUnsubscribe(MqttClientInfo clientInfo, List<String> topics) {
        // The topics are logged as one list, for example [a, b], rather than one line each.
        LOGGER.info("MQTT client {} unsubscribed from {}", clientInfo.getId(), topics);
    }

    @Override
    public void onPublish(MqttClientInfo clientInfo, MqttPublishMessage publishMessage) {
        // The payload is a Buffer and is logged as decoded text, together with the publishing
        // client's id and the topic.
        LOGGER.info("MQTT client {} published to {}: {}", clientInfo.getId(), publishMessage.topicName(), publishMessage.payload());
    }

    @Override
    public void onError(Throwable throwable) {
        // Only logs the error; the server keeps no state for this callback to change.
        LOGGER.warn("MQTT server error", throwable);
    }

    @Override
    public void onClose() {
        LOGGER.info("MQTT server closed");
    }
}
