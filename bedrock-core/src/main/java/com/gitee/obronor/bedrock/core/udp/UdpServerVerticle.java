/*
 * Binds one UDP socket per deployment and passes each received datagram to the IUdpServer bean
 * named in the deployment config, together with the socket so the bean can reply. The deployment
 * promise completes only after listen succeeds, so the bootstrap's onStart or onStartError
 * reflects whether the bind worked.
 */
package com.gitee.obronor.bedrock.core.udp;

import com.gitee.obronor.bedrock.core.util.SpringContextUtils;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.json.JsonObject;

/**
 * UDP 服务 Verticle
 */
public class UdpServerVerticle extends AbstractVerticle {

    private DatagramSocket socket;

    private IUdpServer server;

    @Override
    public void start(Promise<Void> promise) throws Exception {
        try {
            JsonObject config =  config();
            String beanName = config.getString("beanName");
            String host = config.getString("host");
            Integer port = config.getInteger("port");
            // The bean is resolved by its Spring name, and a missing name fails the deployment.
            Object bean = SpringContextUtils.getBean(beanName);
            if (bean == null) {
                promise.fail(new IllegalArgumentException(String.format("Could not find bean named '%s'", beanName)));
                return;
            }
            server = (IUdpServer) bean;
            socket = vertx.createDatagramSocket();
            socket.listen(port, host, ar -> {
                if(!ar.succeeded()){
                    promise.fail(ar.cause());
                    return;
                }
                // The data handler is attached only after a successful bind.
                socket.handler(packet -> server.onData(packet, socket));
                promise.complete();
            });
        } catch (Exception e) {
            promise.fail(e);
        }
    }

    @Override
    public void stop() throws Exception {
        socket.close();
    }
}
