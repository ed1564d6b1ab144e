/*
 * Wraps one Vert.x CorsHandler that accepts any origin and every HttpMethod, and hands each
 * request to it unchanged.
 */
package com.gitee.obronor.bedrock.http.server.handler;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.CorsHandler;

import java.util.HashSet;

/**
 * 跨域处理器：允许任意来源、方法和请求头，预检请求由它直接应答
 **/
public class CrossHandler implements Handler<RoutingContext> {

    /**
     * Built once for each CrossHandler instance and shared by every request that instance handles.
     */
    private final CorsHandler corsHandler = CorsHandler.create()
            .addOrigin("*")
            .allowedMethods(new HashSet<>(HttpMethod.values()));

    @Override
    public void handle(RoutingContext context) {
        corsHandler.handle(context);
    }
}
