/*
 * Echoes UDP datagrams. onData logs each packet it is handed and sends the same bytes back,
 * through the same socket, to the host and port the packet came from. Host and port come from the
 * example.udp.host and example.udp.port properties, which Spring injects into the fields.
 */
package com.gitee.obronor.bedrock.example;

import com.gitee.obronor.bedrock.core.udp.IUdpServer;

import io.vertx.core.datagram.DatagramPacket;
import io.vertx.core.datagram.DatagramSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sends every datagram back to its sender.
 */
@Component
public class EchoUdpServer implements IUdpServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(EchoUdpServer.class);

    /**
     * No default is given, so startup fails if the property is absent.
     */
    @Value("${example.udp.host}")
    private String host;

    @Value("${example.udp.port}")
    private int port;

    @Override
    public String host() {
        return host;
    }

    @Override
    public int port() {
        return port;
    }

    @Override
    public void onStart() {
        LOGGER.info("UDP server listening on {}:{}", host, port);
    }

    @Override
    public void onStartError(Throwable e) {
        LOGGER.error("UDP server failed to start", e);
    }

    @Override
    public void onData(DatagramPacket packet, DatagramSocket socket) {
        // data() is a Buffer, so the log shows its bytes decoded as text.
        LOGGER.info("UDP datagram from {}: {}", packet.sender(), packet.data());
        // Vert.x's send takes the port before the host, so the sender's address is split in that
        // order.
        socket.send(packet.data(), packet.sender().port(), packet.sender().host());
    }

    @Override
    public void onError(Throwable t) {
        LOGGER.warn("UDP error", t);
    }

    @Override
    public void onClose() {
        LOGGER.info("UDP server closed");
    }
}
