/*
 * Adapts one ISockJSEndPoint to Vert.x SockJS sockets so it can be written in the same callback
 * style as a WebSocket endpoint; handle runs once per accepted socket, calling onOpen and then
 * registering that socket's event handlers.
 */
package com.gitee.obronor.bedrock.http.server.handler;

import io.vertx.core.Handler;
import io.vertx.ext.web.handler.sockjs.SockJSSocket;

import java.nio.charset.StandardCharsets;

/**
 * 类似于WebSocket包装端点并用于支持sockJs连接
 * 使用{@link SockJSHandler}封装端点
 **/
public class SockJSHandler implements Handler<SockJSSocket> {

    private final ISockJSEndPoint endPoint;

    public SockJSHandler(ISockJSEndPoint endPoint) {
        this.endPoint = endPoint;
    }

    @Override
    public void handle(SockJSSocket sockJSSocket) {
        //处理SockJS连接器，使用端点对象封装，实现同WebSocket的端点
        endPoint.onOpen(sockJSSocket);
        // Incoming frames arrive as Buffers and are decoded as UTF-8, so endpoints receive text.
        sockJSSocket.handler(message -> endPoint.onMessage(sockJSSocket, message.toString(StandardCharsets.UTF_8)));
        sockJSSocket.drainHandler(drain -> endPoint.onDrain(sockJSSocket));
        sockJSSocket.exceptionHandler(exception -> endPoint.onException(sockJSSocket, exception));
        sockJSSocket.closeHandler(close -> endPoint.onClose(sockJSSocket));
        sockJSSocket.endHandler(end -> endPoint.onEnd(sockJSSocket));
    }

}
