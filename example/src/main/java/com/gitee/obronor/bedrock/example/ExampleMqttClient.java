/*
 * Supplies an MQTT client's connection settings: host, port, a fixed client id, credentials and a
 * single topic, all but the id taken from example.mqtt.* properties. It logs the connection, each
 * message passed to onMessage, and errors. Port, username and password are the same properties
 * ExampleMqttServer reads, so the credentials match the ones that server returns.
 */
package com.gitee.obronor.bedrock.example;

import com.gitee.obronor.bedrock.mqtt.client.IMqttClient;

import io.vertx.mqtt.MqttClient;
import io.vertx.mqtt.messages.MqttPublishMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Connects to the example's MQTT server and logs every message on its topic.
 */
@Component
public class ExampleMqttClient implements IMqttClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleMqttClient.class);

    @Value("${example.mqtt.host}")
    private String host;

    @Value("${example.mqtt.port}")
    private int port;

    @Value("${example.mqtt.username}")
    private String username;

    @Value("${example.mqtt.password}")
    private String password;

    @Value("${example.mqtt.topic}")
    private String topic;

    @Override
    public String host() {
        return host;
    }

    @Override
    public int port() {
        return port;
    }

    @Override
    public String clientId() {
        // A fixed id means two running copies share it; under MQTT a second connection with the
        // same id makes the broker drop the first.
        return "example-client";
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
    public List<String> topics() {
        // An immutable list holding exactly one topic.
        return List.of(topic);
    }

    @Override
    public void onConnect(MqttClient mqttClient) {
        LOGGER.info("MQTT client connected to {}:{}", host, port);
    }

    @Override
    public void onMessage(MqttPublishMessage publishMessage) {
        // The payload is a Buffer, so it is logged as decoded text.
        LOGGER.info("MQTT client got on {}: {}", publishMessage.topicName(), publishMessage.payload());
    }

    @Override
    public void onError(Throwable throwable) {
        LOGGER.warn("MQTT client error", throwable);
    }
}
