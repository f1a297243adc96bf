/*
 * Formats the moment held by a Calendar as text with a SimpleDateFormat pattern, using the default
 * locale and time zone.
 */
package com.example.asp.senqilin_app;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期工具类.
 */
public class DateUtil {

    /**
     * 按 pattern 格式化日期，例如 "yyyy-MM".
     */
    public static String clanderTodatetime(Calendar calendar, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(calendar.getTime());
    }
}
