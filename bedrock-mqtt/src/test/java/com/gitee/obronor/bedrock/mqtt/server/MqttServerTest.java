/*
 * End-to-end test of the MQTT server and client beans on loopback port 31883. TestMqttServer
 * expects user and secret as credentials and appends start, connect, reject, subscribe and publish
 * events to a list that the tests poll. Two IMqttClient beans connect on their own, one with the
 * right password and one with a wrong one, and report their outcome through CompletableFutures.
 * The tests also build plain Vert.x MQTT clients to check delivery between clients, topic filter
 * matching, unsubscription, rejection of bad or missing credentials, and acknowledgement at QoS 1
 * and 2.
 */
package com.gitee.obronor.bedrock.mqtt.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitee.obronor.bedrock.mqtt.client.IMqttClient;

import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.mqtt.MqttAuth;
import io.vertx.mqtt.MqttClient;
import io.vertx.mqtt.MqttClientOptions;
import io.vertx.mqtt.MqttConnectionException;
import io.vertx.mqtt.MqttTopicSubscription;
import io.vertx.mqtt.messages.MqttPublishMessage;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

@SpringBootTest
class MqttServerTest {

    /**
     * Shared by the server bean, both client beans and every ad-hoc client, so this port must be
     * free on the test host.
     */
    static final int PORT = 31883;

    @SpringBootApplication(scanBasePackages = "com.gitee.obronor.bedrock")
    @Import({TestMqttServer.class, TestMqttClient.class, RefusedMqttClient.class})
    static class App {
    }

    @Component
    static class TestMqttServer implements IMqttServer {
        /**
         * Copy-on-write because server callbacks add to it from event-loop threads while the test
         * thread reads it. Events are never cleared between tests, which is why every test uses
         * its own client id.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        public int port() {
            return PORT;
        }

        public int instanceNum() {
            return 2;
        }

        public String username() {
            return "user";
        }

        public String password() {
            return "secret";
        }

        public void onStart() {
            events.add("start");
        }

        public void onStartError(Throwable exception) {
        }

        public void onConnect(MqttClientInfo clientInfo) {
            events.add("connect " + clientInfo.getId());
        }

        public void onReject(MqttClientInfo clientInfo, MqttAuth mqttAuth) {
            events.add("reject " + clientInfo.getId());
        }

        public void onDisconnect(MqttClientInfo clientInfo) {
        }

        public void onSubscribe(MqttClientInfo clientInfo, List<MqttTopicSubscription> mqttTopicSubscriptions) {
            mqttTopicSubscriptions.forEach(s -> events.add("subscribe " + clientInfo.getId() + " " + s.topicName()));
        }

        public void onUnsubscribe(MqttClientInfo clientInfo, List<String> topics) {
        }

        public void onPublish(MqttClientInfo clientInfo, MqttPublishMessage publishMessage) {
            events.add("publish " + clientInfo.getId() + " " + publishMessage.topicName());
        }

        public void onError(Throwable throwable) {
        }

        public void onClose() {
        }
    }

    static abstract class RecordingMqttClient implements IMqttClient {
        /**
         * Each future completes at most once, so only the first connect, message or error is kept.
         */
        final CompletableFuture<Void> connected = new CompletableFuture<>();
        final CompletableFuture<Throwable> error = new CompletableFuture<>();
        final CompletableFuture<String> message = new CompletableFuture<>();

        public String host() {
            return "127.0.0.1";
        }

        public int port() {
            return PORT;
        }

        public String username() {
            return "user";
        }

        public List<String> topics() {
            return List.of("bean/topic");
        }

        public void onConnect(MqttClient mqttClient) {
            connected.complete(null);
        }

        public void onMessage(MqttPublishMessage publishMessage) {
            message.complete(publishMessage.topicName() + " " + publishMessage.payload());
        }

        public void onError(Throwable throwable) {
            error.complete(throwable);
        }
    }

    @Component("testMqttClient")
    static class TestMqttClient extends RecordingMqttClient {
        /**
         * Written from host() and read by the test thread, hence volatile.
         */
        volatile boolean serverListening;

        /**
         * Probes the port with a plain TCP connect each time host() is called. Success means the
         * MQTT server was already listening at that moment.
         */
        public String host() {
            try (Socket probe = new Socket(super.host(), PORT)) {
                serverListening = true;
            } catch (IOException e) {
                serverListening = false;
            }
            return super.host();
        }

        public String clientId() {
            return "bean-client";
        }

        public String password() {
            return "secret";
        }
    }

    @Component("refusedMqttClient")
    static class RefusedMqttClient extends RecordingMqttClient {
        public String clientId() {
            return "refused-client";
        }

        public String password() {
            return "wrong";
        }
    }

    @Autowired
    Vertx vertx;

    @Autowired
    TestMqttServer server;

    @Autowired
    TestMqttClient beanClient;

    @Autowired
    RefusedMqttClient refusedClient;

    static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(5, TimeUnit.SECONDS);
    }

    static <T> T await(Future<T> future) throws Exception {
        return await(future.toCompletionStage().toCompletableFuture());
    }

    static void eventually(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds in all, then asserts once more so
        // that a condition still false fails the test.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    MqttClient client(String clientId, String username, String password) {
        // A null username and password produce a CONNECT with no credentials, which the rejection
        // test relies on.
        return MqttClient.create(vertx, new MqttClientOptions().setClientId(clientId).setUsername(username).setPassword(password));
    }

    MqttClient connected(String clientId, List<String> received) throws Exception {
        MqttClient client = client(clientId, "user", "secret");
        // Records only the topic name of each received message, in arrival order, so tests can
        // compare whole lists.
        client.publishHandler(message -> received.add(message.topicName()));
        await(client.connect(PORT, "127.0.0.1"));
        return client;
    }

    void subscribe(MqttClient client, String clientId, String... topics) throws Exception {
        for (String topic : topics) {
            await(client.subscribe(topic, 0));
            // Waits for the SUBACK and then for the server's onSubscribe event, so the server has
            // run onSubscribe before the caller goes on to publish.
            eventually(() -> server.events.contains("subscribe " + clientId + " " + topic));
        }
    }

    @Test
    void connectedClientSubscribesAndGetsAnotherClientsMessage() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        MqttClient subscriber = connected("subscriber", received);
        // Checked without polling, so the server's onConnect must have run before connect()
        // completes.
        assertTrue(server.events.contains("connect subscriber"));
        subscribe(subscriber, "subscriber", "news");
        // A QoS 0 publish future completes once the packet is written, so delivery is polled for
        // below.
        await(connected("publisher", new CopyOnWriteArrayList<>()).publish("news", Buffer.buffer("hi"), MqttQoS.AT_MOST_ONCE, false, false));
        eventually(() -> received.contains("news"));
        assertTrue(server.events.contains("publish publisher news"));
    }

    @Test
    void mqttClientBeanConnectsAfterTheServersAndGetsMessages() throws Exception {
        // True only if the server port accepted a TCP connection when the bean client looked up
        // its host.
        assertTrue(beanClient.serverListening);
        await(beanClient.connected);
        eventually(() -> server.events.contains("subscribe bean-client bean/topic"));
        await(connected("bean-publisher", new CopyOnWriteArrayList<>()).publish("bean/topic", Buffer.buffer("hello"), MqttQoS.AT_MOST_ONCE, false, false));
        assertEquals("bean/topic hello", await(beanClient.message));
    }

    @Test
    void wrongOrMissingCredentialsAreRejected() throws Exception {
        assertRejected("wrong-password", "user", "wrong");
        assertRejected("no-credentials", null, null);
    }

    void assertRejected(String clientId, String username, String password) throws Exception {
        // Maps a failed connect to its cause and a successful one to null. A null would make the
        // cast and call on the next line throw, failing the test.
        Throwable refused = await(client(clientId, username, password).connect(PORT, "127.0.0.1").map((Throwable) null).otherwise(e -> e));
        assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, ((MqttConnectionException) refused).code());
        eventually(() -> server.events.contains("reject " + clientId));
    }

    @Test
    void refusedMqttClientBeanReachesOnError() throws Exception {
        // The wrong password must reach the bean's onError as a refused CONNACK, while its
        // connected future never completes.
        assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, ((MqttConnectionException) await(refusedClient.error)).code());
        assertFalse(refusedClient.connected.isDone());
    }

    @Test
    void topicFiltersAndUnsubscribeDecideDelivery() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        MqttClient subscriber = connected("filters", received);
        // Subscribes four filters, and gone is dropped again before anything is published.
        subscribe(subscriber, "filters", "f/+/c", "g/#", "gone", "end");
        await(subscriber.unsubscribe("gone"));
        // Expected matches: f/+/c takes f/b/c but not f/b/d, f/b/c/d or f/c; g/# takes g itself
        // and g/x/y; h/g and gone match nothing; end is published last as a marker. The subscriber
        // publishes to itself, because the server also delivers to the publisher when one of its
        // filters matches.
        for (String topic : List.of("f/b/c", "f/b/d", "f/b/c/d", "f/c", "g", "g/x/y", "h/g", "gone", "end")) {
            await(subscriber.publish(topic, Buffer.buffer(topic), MqttQoS.AT_MOST_ONCE, false, false));
        }
        // Once end arrives, comparing the exact list checks both which topics were delivered and
        // that their order was kept.
        eventually(() -> received.contains("end"));
        assertEquals(List.of("f/b/c", "g", "g/x/y", "end"), received);
    }

    @Test
    void qos1AndQos2PublishesAreAcknowledged() throws Exception {
        MqttClient publisher = connected("qos-publisher", new CopyOnWriteArrayList<>());
        List<Integer> completed = new CopyOnWriteArrayList<>();
        // Receives the packet ids of publishes the server completed: a PUBACK for QoS 1, and a
        // PUBCOMP after the QoS 2 handshake.
        publisher.publishCompletionHandler(completed::add);
        // For QoS above 0 the publish future yields the packet id that the completion handler
        // later reports.
        int first = await(publisher.publish("qos", Buffer.buffer("1"), MqttQoS.AT_LEAST_ONCE, false, false));
        int second = await(publisher.publish("qos", Buffer.buffer("2"), MqttQoS.EXACTLY_ONCE, false, false));
        eventually(() -> completed.containsAll(List.of(first, second)));
    }
}
