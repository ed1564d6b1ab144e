/*
 * Builds the uniform response body: success uses the HTTP 200 status constant with the given
 * message and data, fail uses the caller's code with null data, and encode writes all three keys
 * into one JSON object.
 */
package com.gitee.obronor.bedrock.http.json;

import com.gitee.obronor.bedrock.http.server.constant.HttpConstants;

import io.vertx.core.json.JsonObject;

/**
 * 接口统一返回结构：code、message、data
 **/
public class JsonResult {

    private final int code;

    private final String message;

    private final Object data;

    private JsonResult(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static JsonResult success(String message, Object data) {
        return new JsonResult(HttpConstants.HTTP_RESPONSE_STATUS_200, message, data);
    }

    public static JsonResult fail(String message, int code) {
        return new JsonResult(code, message, null);
    }

    /**
     * A bean in data is written through Jackson databind, which Vert.x uses when it is present.
     */
    public String encode() {
        // For a fail result, data is null, so "data" is still written, as JSON null. Keys come out
        // in the order code, message, data.
        return new JsonObject().put("code", code).put("message", message).put("data", data).encode();
    }
}
