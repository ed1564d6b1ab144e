/*
 * Echoes SockJS text back to the socket it came from and logs opening, errors and closing. The
 * drain and end callbacks do nothing. server() and path() attach the endpoint to
 * ExampleHttpServer.
 */
package com.gitee.obronor.bedrock.example;

import com.gitee.obronor.bedrock.http.server.handler.ISockJSEndPoint;

import io.vertx.ext.web.handler.sockjs.SockJSSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Served at /sockjs/chat.
 */
@Component
public class ChatSockJSEndPoint implements ISockJSEndPoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChatSockJSEndPoint.class);

    @Override
    public Class<?> server() {
        return ExampleHttpServer.class;
    }

    @Override
    public String path() {
        return "/chat";
    }

    @Override
    public void onOpen(SockJSSocket sockJSSocket) {
        LOGGER.info("SockJS open from {}", sockJSSocket.remoteAddress());
    }

    @Override
    public void onMessage(SockJSSocket sockJSSocket, String s) {
        LOGGER.info("SockJS message: {}", s);
        // The reply goes only to this socket; other open sockets never see it.
        sockJSSocket.write(s);
    }

    /**
     * Nothing to do when the write queue drains, because onMessage writes without checking whether
     * the queue is full.
     */
    @Override
    public void onDrain(SockJSSocket sockJSSocket) {
    }

    @Override
    public void onException(SockJSSocket sockJSSocket, Throwable e) {
        LOGGER.warn("SockJS error", e);
    }

    @Override
    public void onClose(SockJSSocket sockJSSocket) {
        LOGGER.info("SockJS closed");
    }

    /**
     * The end of the stream needs no handling here; closing is logged in onClose.
     */
    @Override
    public void onEnd(SockJSSocket sockJSSocket) {
    }
}
