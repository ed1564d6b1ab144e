package com.gitee.obronor.bedrock.mqtt.server.manager;

import io.netty.handler.codec.mqtt.MqttQoS;
import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.mqtt.MqttEndpoint;
import io.vertx.mqtt.MqttTopicSubscription;
import io.vertx.mqtt.messages.MqttPublishMessage;
import io.vertx.mqtt.messages.MqttSubscribeMessage;
import io.vertx.mqtt.messages.MqttUnsubscribeMessage;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepted clients and their topic filters, shared by every MqttServerVerticle instance. Each
 * endpoint is written to only on the context it was accepted on.
 **/
public class MqttClientManager {

    private static final Map<MqttEndpoint, Client> CLIENTS = new ConcurrentHashMap<>();

    private static class Client {
        private final Context context = Vertx.currentContext();
        private final Set<String> topicFilters = ConcurrentHashMap.newKeySet();
    }

    public static void add(MqttEndpoint endpoint) {
        CLIENTS.put(endpoint, new Client());
    }

    public static void remove(MqttEndpoint endpoint) {
        CLIENTS.remove(endpoint);
    }

    public static void subscribe(MqttEndpoint endpoint, MqttSubscribeMessage message) {
        Client client = CLIENTS.get(endpoint);
        if (client != null) {
            message.topicSubscriptions().stream().map(MqttTopicSubscription::topicName).forEach(client.topicFilters::add);
        }
    }

    public static void unsubscribe(MqttEndpoint endpoint, MqttUnsubscribeMessage message) {
        Client client = CLIENTS.get(endpoint);
        if (client != null) {
            message.topics().forEach(client.topicFilters::remove);
        }
    }

    /**
     * Publishes the message to every connected client holding a matching filter, the publisher
     * included.
     */
    public static void distributeMsg(MqttEndpoint publisher, MqttPublishMessage message, MqttQoS qos) {
        String topic = message.topicName();
        CLIENTS.forEach((endpoint, client) -> {
            if (client.topicFilters.stream().anyMatch(filter -> matches(filter, topic))) {
                client.context.runOnContext(v -> {
                    if (endpoint.isConnected()) {
                        endpoint.publish(topic, message.payload(), qos, false, false);
                    } else {
                        remove(endpoint);
                    }
                });
            }
        });
    }

    /**
     * MQTT 3.1.1 matching: '+' matches one level, '#' this level and all below; a filter starting
     * with a wildcard does not match a topic starting with '$'.
     */
    static boolean matches(String filter, String topic) {
        String[] filterLevels = filter.split("/", -1);
        String[] topicLevels = topic.split("/", -1);
        for (int i = 0; i < filterLevels.length; i++) {
            String level = filterLevels[i];
            if (i == 0 && topic.startsWith("$") && (level.equals("#") || level.equals("+"))) {
                return false;
            }
            if (level.equals("#")) {
                return true;
            }
            if (i >= topicLevels.length || !(level.equals("+") || level.equals(topicLevels[i]))) {
                return false;
            }
        }
        return filterLevels.length == topicLevels.length;
    }
}
