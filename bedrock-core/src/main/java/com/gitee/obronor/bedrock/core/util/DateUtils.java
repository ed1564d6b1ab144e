/*
 * Parses text into LocalDate, LocalDateTime or Date with a pattern the caller supplies, and builds
 * a new formatter on every call so no formatter is shared between threads.
 */
package com.gitee.obronor.bedrock.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 日期解析工具类，文本不符合格式时抛出异常
 */
public class DateUtils {

    public static LocalDate parseLocalDate(String text, String pattern) {
        return LocalDate.parse(text, DateTimeFormatter.ofPattern(pattern));
    }

    public static LocalDateTime parseLocalDateTime(String text, String pattern) {
        return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern));
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient, so an out-of-range field such as month 13 throws ParseException instead of
        // rolling over into the next year.
        format.setLenient(false);
        return format.parse(text);
    }
}
