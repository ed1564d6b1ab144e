/*
 * Callback contract for a WebSocket endpoint, which WebSocketHandler selects by the value of
 * path().
 */
package com.gitee.obronor.bedrock.http.server.handler;

import io.vertx.core.http.ServerWebSocket;

/**
 * IWebSocketEndPoint
 **/
public interface IWebSocketEndPoint {

    /**
     * 获取端点所属的服务器类
     *
     * @return 服务器类
     */
    Class<?> server();

    /**
     * 获取当前location路径
     *
     * @return 当前locaton路径
     */
    String path();

    /**
     * Called from the pong handler, after the client answers the server's ping, not at handshake
     * time.
     */
    void onOpen(ServerWebSocket serverWebSocket);

    void onMessage(ServerWebSocket serverWebSocket, String s);

    void onClose(ServerWebSocket serverWebSocket);

    void onException(ServerWebSocket serverWebSocket, Throwable e);
}
