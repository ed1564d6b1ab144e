/*
 * Boots the full application context with two UDP server beans and checks them against the live
 * Vert.x instance. Each bean turns its lifecycle callbacks into CompletableFutures, and the tests
 * wait on those for at most five seconds. EchoUdpServer listens on a fixed loopback port, receives
 * one datagram and is closed through the bootstrap. TakenUdpServer is pointed at a port that is
 * already held open, so its start must fail. A separate test checks that the pool-size properties
 * reached Vert.x.
 */
package com.gitee.obronor.bedrock.core.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramPacket;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.impl.VertxInternal;

import java.net.BindException;
import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * These values must match the maximum pool sizes asserted in vertxTakesTheSettings.
 */
@SpringBootTest(properties = {"vertx.worker-pool-size=3", "vertx.internal-blocking-pool-size=2"})
class UdpServerTest {

    @SpringBootApplication(scanBasePackages = "com.gitee.obronor.bedrock")
    @Import({EchoUdpServer.class, TakenUdpServer.class})
    static class App {
    }

    static class RecordingUdpServer implements IUdpServer {
        /**
         * Each future completes at most once, so only the first start, error, payload or close is
         * kept.
         */
        final CompletableFuture<Void> started = new CompletableFuture<>();
        final CompletableFuture<Throwable> startError = new CompletableFuture<>();
        final CompletableFuture<String> data = new CompletableFuture<>();
        final CompletableFuture<Void> closed = new CompletableFuture<>();
        int port = 39090;

        public String host() {
            return "127.0.0.1";
        }

        public int port() {
            return port;
        }

        public void onStart() {
            started.complete(null);
        }

        public void onStartError(Throwable e) {
            startError.complete(e);
        }

        public void onData(DatagramPacket packet, DatagramSocket socket) {
            data.complete(packet.data().toString());
        }

        public void onError(Throwable t) {
        }

        public void onClose() {
            closed.complete(null);
        }
    }

    @Component
    static class EchoUdpServer extends RecordingUdpServer {
    }

    @Component("takenUdpServer")
    static class TakenUdpServer extends RecordingUdpServer {
        /**
         * Port 0 lets the OS pick a free loopback port, and keeping this socket bound leaves that
         * port busy when the server tries to bind it.
         */
        final java.net.DatagramSocket holder = new java.net.DatagramSocket(0, InetAddress.getLoopbackAddress());

        TakenUdpServer() throws Exception {
            // The field initializer has already run, so the holder is bound before its port
            // replaces the default 39090.
            port = holder.getLocalPort();
        }
    }

    @Autowired
    Vertx vertx;

    @Autowired
    EchoUdpServer echo;

    @Autowired
    TakenUdpServer taken;

    @Autowired
    UdpServerBootStrap bootStrap;

    static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(5, TimeUnit.SECONDS);
    }

    static <T> T await(Future<T> future) throws Exception {
        return await(future.toCompletionStage().toCompletableFuture());
    }

    @Test
    void vertxTakesTheSettings() {
        VertxInternal internal = (VertxInternal) vertx;
        assertEquals(3, ((ThreadPoolExecutor) internal.getWorkerPool().executor()).getMaximumPoolSize());
        assertEquals(2, ((ThreadPoolExecutor) internal.getInternalWorkerPool().executor()).getMaximumPoolSize());
    }

    @Test
    void serverStartsReceivesAndCloses() throws Exception {
        await(echo.started);
        // The send future completes once the datagram is sent, not when it is received, so arrival
        // is awaited separately on echo.data.
        await(vertx.createDatagramSocket().send(Buffer.buffer("ping"), echo.port(), "127.0.0.1"));
        assertEquals("ping", await(echo.data));
        bootStrap.close();
        await(echo.closed);
    }

    @Test
    void portAlreadyTakenReachesOnStartError() throws Exception {
        // The holder socket keeps the port taken, so the bind failure must arrive as a
        // BindException.
        assertInstanceOf(BindException.class, await(taken.startError));
    }
}
