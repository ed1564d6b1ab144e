package com.gitee.obronor.bedrock.core.udp;

import io.vertx.core.datagram.DatagramPacket;
import io.vertx.core.datagram.DatagramSocket;

/**
 * UDP 服务
 */
public interface IUdpServer {

    /**
     * 获取 IP
     * @return IP
     */
    String host();

    /**
     * 获取端口
     * @return 端口
     */
    int port();

    /**
     * 服务启动事件
     */
    void onStart();

    /**
     * 服务启动错误
     * @param e 异常
     */
    void onStartError(Throwable e);

    /**
     * 收到消息
     * @param packet 消息包装类
     * @param socket Socket
     */
    void onData(DatagramPacket packet, DatagramSocket socket);

    /**
     * 消息错误
     * @param t 异常
     */
    void onError(Throwable t);

    /**
     * 服务关闭事件
     */
    void onClose();
}
