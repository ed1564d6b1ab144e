/*
 * Routes each incoming WebSocket to an IWebSocketEndPoint looked up by its exact path, rejecting
 * unknown paths with 404, and binds the socket's events to that endpoint. The map is kept as
 * passed in, so entries the caller adds to it later are visible here.
 */
package com.gitee.obronor.bedrock.http.server.handler;

import com.gitee.obronor.bedrock.http.server.constant.HttpConstants;

import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.ServerWebSocket;

import java.util.Map;

/**
 * WebSocketHandler
 * 使用端点对象包含websocket长连接的所有监听，使用此句柄处理程序对对应连接的请求进行路由
 **/
public class WebSocketHandler implements Handler<ServerWebSocket> {

    private final Map<String, IWebSocketEndPoint> endPointMap;

    public WebSocketHandler(Map<String, IWebSocketEndPoint> endPoints) {
        this.endPointMap = endPoints;
    }

    @Override
    public void handle(ServerWebSocket serverWebSocket) {
        //按请求路径路由到对应端点
        String path = serverWebSocket.path();
        // Exact string match: "/chat" and "/chat/" are different keys, and the query string is not
        // part of path().
        IWebSocketEndPoint endPoint = endPointMap.get(path);
        if (endPoint == null) {
            serverWebSocket.reject(HttpConstants.HTTP_RESPONSE_STATUS_404);
        } else {
            //连接测试消息，收到pong后视为连接打开
            serverWebSocket.writePing(Buffer.buffer("ping"));
            serverWebSocket.pongHandler(pong -> endPoint.onOpen(serverWebSocket));
            serverWebSocket.textMessageHandler(message -> endPoint.onMessage(serverWebSocket, message));
            serverWebSocket.exceptionHandler(exception -> endPoint.onException(serverWebSocket, exception));
            serverWebSocket.closeHandler(close -> endPoint.onClose(serverWebSocket));
        }
    }

}
