/*
 * Handles routing failures: a 404 status is answered directly with an empty body, and any other
 * failure is passed to IHttpServer.onError while the response is still open.
 */
package com.gitee.obronor.bedrock.http.server.handler;

import com.gitee.obronor.bedrock.http.server.IHttpServer;
import com.gitee.obronor.bedrock.http.server.constant.HttpConstants;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

/**
 * 错误处理句柄处理器
 **/
public class FailureHandler implements Handler<RoutingContext> {

    private final IHttpServer server;

    public FailureHandler(IHttpServer server) {
        this.server = server;
    }

    @Override
    public void handle(RoutingContext context) {
        HttpServerResponse response = context.response();
        // Set before branching so both the bare 404 reply and whatever onError writes carry the
        // JSON content type.
        response.putHeader("Content-Type", "application/json;charset=UTF-8");
        try {
            if (context.statusCode() == HttpConstants.HTTP_RESPONSE_STATUS_404) {
                response.setStatusCode(HttpConstants.HTTP_RESPONSE_STATUS_404)
                        .end();
                return;
            }
            Throwable err = context.failure();
            //响应未关闭时交由服务器统一处理错误
            if (!response.closed()) {
                server.onError(context, err);
            }
        } catch (Exception e) {
            //捕获可能的异常
            if (!response.closed()) {
                // An exception thrown by onError or an earlier step is reported through onError in
                // place of the original failure.
                server.onError(context, e);
            }
        }
    }
}
