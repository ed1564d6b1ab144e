/*
 * Callback contract for a SockJS endpoint; SockJSHandler calls onOpen when a socket arrives and
 * wires the other methods to that socket's message, drain, exception, close and end events.
 */
package com.gitee.obronor.bedrock.http.server.handler;

import io.vertx.ext.web.handler.sockjs.SockJSSocket;

/**
 * SockJS端点
 **/
public interface ISockJSEndPoint {

    /**
     * 获取端点所属的服务器类
     *
     * @return 服务器类
     */
    Class<?> server();

    /**
     * 获取当前location路径
     *
     * @return 当前location路径
     */
    String path();

    void onOpen(SockJSSocket sockJSSocket);

    void onMessage(SockJSSocket sockJSSocket, String s);

    void onDrain(SockJSSocket sockJSSocket);

    void onException(SockJSSocket sockJSSocket, Throwable e);

    void onClose(SockJSSocket sockJSSocket);

    void onEnd(SockJSSocket sockJSSocket);
}
