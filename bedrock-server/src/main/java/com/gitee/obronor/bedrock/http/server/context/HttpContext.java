/*
 * Wraps a Vert.x RoutingContext so handlers can read request parameters and write to the response
 * through one object. Both writeResponse overloads write without ending the response and then call
 * next, so control moves to the next matching route handler while the response stays open.
 */
package com.gitee.obronor.bedrock.http.server.context;

import com.gitee.obronor.bedrock.core.util.StringUtils;
import com.gitee.obronor.bedrock.http.json.JsonResult;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

/**
 * http请求上下文:routingContext的封装
 **/
public class HttpContext {

    private final RoutingContext routingContext;

    public HttpContext(RoutingContext routingContext) {
        this.routingContext = routingContext;
    }

    /**
     * 写数据
     *
     * @param data 数据
     */
    public void writeResponse(JsonResult data) {
        routingContext.response().write(data.encode());
        routingContext.next();
    }

    /**
     * 写数据
     *
     * @param data 数据
     */
    public void writeResponse(Buffer data) {
        routingContext.response().write(data);
        routingContext.next();
    }


    /**
     * 获取请求中的参数
     *
     * @param paramName 参数名称
     * @return 参数值
     */
    public String getRequestParamAsString(String paramName) {
        return routingContext.request().getParam(paramName);
    }

    /**
     * 获取请求中的参数
     *
     * @param paramName 参数名称
     * @return 参数值
     */
    public Integer getRequestParamAsInt(String paramName) {
        String paramValue = routingContext.request().getParam(paramName);

        // A missing parameter (getParam gives null) or a blank value returns null instead of
        // failing; any other text goes to Integer.parseInt, so "42" gives 42 while "4x" throws
        // NumberFormatException.
        return StringUtils.isBlank(paramValue) ? null : Integer.parseInt(paramValue);
    }


    /**
     * 获取请求
     *
     * @return 请求
     */
    public HttpServerRequest getRequest() {
        return routingContext.request();
    }

    /**
     * 获取应答
     *
     * @return 应答
     */
    public HttpServerResponse getResponse() {
        return routingContext.response();
    }

}
