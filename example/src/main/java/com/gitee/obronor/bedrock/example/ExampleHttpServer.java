/*
 * Runs the example HTTP server on settings read from HttpServerProperties and hooks into its
 * request lifecycle. onRequest logs each URI it sees, then hands control on. onError logs the
 * failure and ends the response with a JSON failure body carrying the error message and the 500
 * code. Start, start failure and close are only logged.
 */
package com.gitee.obronor.bedrock.example;

import com.gitee.obronor.bedrock.http.json.JsonResult;
import com.gitee.obronor.bedrock.http.server.HttpServerProperties;
import com.gitee.obronor.bedrock.http.server.IHttpServer;
import com.gitee.obronor.bedrock.http.server.constant.HttpConstants;

import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExampleHttpServer implements IHttpServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleHttpServer.class);

    /**
     * Every setting getter reads from this object on each call.
     */
    private final HttpServerProperties properties;

    public ExampleHttpServer(HttpServerProperties properties) {
        this.properties = properties;
    }

    @Override
    public int port() {
        return properties.getPort();
    }

    @Override
    public int instanceNum() {
        return properties.getInstanceNum();
    }

    @Override
    public String staticRoot() {
        return properties.getStaticRoot();
    }

    @Override
    public boolean asyncMode() {
        // asyncMode is backed by the reactiveMode property; the names differ but it is the same
        // flag.
        return properties.isReactiveMode();
    }

    @Override
    public void onStart() {
        LOGGER.info("HTTP server listening on {}", port());
    }

    @Override
    public void onStartError(Throwable cause) {
        LOGGER.error("HTTP server failed to start", cause);
    }

    @Override
    public void onRequest(RoutingContext context) {
        LOGGER.info("API request {}", context.request().uri());
        // Without next() the request would stop here and never reach the handlers after this one.
        context.next();
    }

    @Override
    public void onError(RoutingContext context, Throwable error) {
        LOGGER.warn("API request {} failed", context.request().uri(), error);
        // The header is set before end(), because headers can't change once the response is
        // written.
        context.response().putHeader("Content-Type", "application/json;charset=UTF-8");
        // error may be null, and getMessage() may return null; either way String.valueOf turns
        // that into the text "null". The 500 goes only into the JSON body; no status code is set
        // on the response here.
        context.response().end(JsonResult.fail(String.valueOf(error == null ? null : error.getMessage()), HttpConstants.HTTP_RESPONSE_STATUS_500).encode());
    }

    @Override
    public void onClose() {
        LOGGER.info("HTTP server closed");
    }
}
