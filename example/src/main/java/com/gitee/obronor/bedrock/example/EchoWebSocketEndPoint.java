/*
 * Echoes WebSocket text messages. Each string received is logged and written back as a text frame
 * on the same connection. Opening, errors and closing are only logged.
 */
package com.gitee.obronor.bedrock.example;

import com.gitee.obronor.bedrock.http.server.handler.IWebSocketEndPoint;

import io.vertx.core.http.ServerWebSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Served at /websocket/echo.
 */
@Component
public class EchoWebSocketEndPoint implements IWebSocketEndPoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(EchoWebSocketEndPoint.class);

    /**
     * Names ExampleHttpServer as the server this endpoint belongs to.
     */
    @Override
    public Class<?> server() {
        return ExampleHttpServer.class;
    }

    @Override
    public String path() {
        return "/echo";
    }

    @Override
    public void onOpen(ServerWebSocket serverWebSocket) {
        LOGGER.info("WebSocket open from {}", serverWebSocket.remoteAddress());
    }

    @Override
    public void onMessage(ServerWebSocket serverWebSocket, String s) {
        LOGGER.info("WebSocket message: {}", s);
        // The reply goes only to this connection and is a text frame, matching the string that
        // came in.
        serverWebSocket.writeTextMessage(s);
    }

    @Override
    public void onClose(ServerWebSocket serverWebSocket) {
        LOGGER.info("WebSocket closed");
    }

    @Override
    public void onException(ServerWebSocket serverWebSocket, Throwable e) {
        LOGGER.warn("WebSocket error", e);
    }
}
