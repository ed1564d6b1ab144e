/*
 * Shared constants for the HTTP server: a request parameter key and the numeric status codes that
 * FailureHandler and WebSocketHandler compare against or send.
 */
package com.gitee.obronor.bedrock.http.server.constant;

/**
 * http 常量
 **/
public class HttpConstants {
    public static final String HTTP_REQUEST_SEQ = "request_seq";
    /**
     * 成功
     */
    public static final int HTTP_RESPONSE_STATUS_200 = 200;


    /**
     * 客户端错误请求
     */
    public static final int HTTP_RESPONSE_STATUS_400 = 400;

    /**
     * 404
     */
    public static final int HTTP_RESPONSE_STATUS_404 = 404;

    /**
     * 服务端器错误
     */
    public static final int HTTP_RESPONSE_STATUS_500 = 500;
}
