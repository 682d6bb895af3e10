package com.pridevik.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date util
 */
public final class DateUtil {

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own instance.
     */
    private static ThreadLocal<SimpleDateFormat> dateTimeFormatCache = new ThreadLocal<SimpleDateFormat>();
    private static ThreadLocal<SimpleDateFormat> dateFormatCache = new ThreadLocal<SimpleDateFormat>();

    /**
     * time offset(ms) added to the current time.
     */
    private static long timeOffset = 0L;

    /**
     * get date time format
     * @return date time format
     */
    private static SimpleDateFormat getDateTimeFormat() {
        SimpleDateFormat dateTimeFormat = dateTimeFormatCache.get();
        if (dateTimeFormat == null) {
            dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            dateTimeFormatCache.set(dateTimeFormat);
        }
        return dateTimeFormat;
    }

    /**
     * get current time
     * @return current time
     */
    public static Date currentDate() {
        // Every time here includes timeOffset, so file names, timestamps and cleanup cutoffs shift
        // together.
        long currentTime = new Date().getTime();
        currentTime += timeOffset;
        return new Date(currentTime);
    }

    /**
     * format current time to 'yyyy-MM-dd HH:mm:ss'
     * @return formatted time string
     */
    public static String formatCurrentTime() {
        // Uses "yyyy-MM-dd HH:mm:ss" in the default locale, through the per-thread cached format.
        return getDateTimeFormat().format(currentDate());
    }

    /**
     * get current calendar object
     * @return current calendar object
     */
    public static Calendar getCurrentCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate());
        return calendar;
    }

    /**
     * format date with the given format
     * @param date date to format
     * @param destFormat target format
     * @return formatted date string
     */
    public static String formatDate(Date date, String destFormat) {
        // Builds a new format on each call, so any thread can use it without the cache.
        SimpleDateFormat stdFormat = createFormat(destFormat);
        return stdFormat.format(date);
    }

    /**
     * create date time format by given date time format string
     * @param format  date time format string
     * @return date time format that created
     */
    private static SimpleDateFormat createFormat(String format) {
        return new SimpleDateFormat(format, Locale.getDefault());
    }

}
