/*
 * Contract that a Spring bean implements to define one HTTP server. HttpServerBootStrap reads its
 * settings to deploy HttpServerVerticle and calls its lifecycle callbacks. The verticle calls its
 * request hooks for each controller route. The defaults give one instance, synchronous invocation,
 * no static files, and API routes under "/api".
 */
package com.gitee.obronor.bedrock.http.server;

import com.gitee.obronor.bedrock.http.json.JsonResult;
import com.gitee.obronor.bedrock.http.server.constant.HttpConstants;

import io.vertx.ext.web.RoutingContext;

import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;

public interface IHttpServer {

    int port();

    /**
     * HttpServerBootStrap raises values below 1 to 1.
     */
    default int instanceNum() {
        return 1;
    }

    default boolean asyncMode() {
        return false;
    }

    default String staticRoot() {
        return null;
    }

    default String staticPath() {
        return "/static/*";
    }

    default String apiPath() {
        return "/api";
    }

    void onStart();

    void onStartError(Throwable cause);

    void onError(RoutingContext context, Throwable error);

    /**
     * An override must call next or end the response. Otherwise the controller method is never
     * reached.
     */
    default void onRequest(RoutingContext context) {
        context.next();
    }

    /**
     * Messages are joined with ";". The 400 is carried in the JSON body only, because the response
     * status itself is left unset.
     */
    default void onParamValidFailed(RoutingContext context, Set<ConstraintViolation<Object>> violationSet) {
        String message = violationSet.stream().map(ConstraintViolation::getMessage).collect(Collectors.joining(";"));
        context.response().putHeader("Content-Type", "application/json;charset=UTF-8");
        context.response().end(JsonResult.fail(message, HttpConstants.HTTP_RESPONSE_STATUS_400).encode());
    }

    /**
     * A void method ends with an empty body. A returned JsonResult is sent as is. Any other value,
     * including null, is wrapped as a success result with message "SUCCESS".
     */
    default void onResponse(RoutingContext context, Class<?> returnType, Object result) {
        if (returnType == void.class) {
            context.response().end();
        } else {
            context.response().putHeader("Content-Type", "application/json;charset=UTF-8");
            context.response().end((result instanceof JsonResult) ? ((JsonResult) result).encode() : JsonResult.success("SUCCESS", result).encode());
        }
    }

    void onClose();
}
