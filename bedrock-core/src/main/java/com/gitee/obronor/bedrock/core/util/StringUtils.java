/*
 * Null-safe checks in which null, empty and whitespace-only text all count as blank.
 */
package com.gitee.obronor.bedrock.core.util;

/**
 * 字符串工具类
 */
public class StringUtils {

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
