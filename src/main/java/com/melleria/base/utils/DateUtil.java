/*
 * Formats dates with the default locale and time zone, and gives the zone's current offset from
 * UTC in hours.
 */
package com.melleria.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间工具
 */
public class DateUtil {

    /**
     * 按 pattern 格式化时间，使用默认时区
     */
    public static String getTimeFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * 当前默认时区相对 UTC 的偏移小时数（含夏令时），如东八区为 8.0
     */
    public static double getZoneOffset() {
        // getOffset gives milliseconds for this instant, so daylight saving counts: 19800000 ms /
        // 3600000.0 = 5.5 for a half-hour zone.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
    }
}
