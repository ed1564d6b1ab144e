/*
 * Immutable pair of a client's identifier and remote socket address, built by the server verticle
 * for the client callbacks it passes to the server bean.
 */
package com.gitee.obronor.bedrock.mqtt.server;

import io.vertx.core.net.SocketAddress;

/**
 * Client entity
 *
 **/
public class MqttClientInfo {

    private final String id;

    private final SocketAddress address;

    public MqttClientInfo(String id, SocketAddress address) {
        this.id = id;
        this.address = address;
    }

    public String getId() {
        return this.id;
    }

    public SocketAddress getAddress() {
        return this.address;
    }
}
