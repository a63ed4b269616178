/*
 * Date helpers that convert between Date and java.time in the system default time zone. They give
 * day, week and month boundaries for a date or for today, and format dates as text.
 */
package kd.occ.ocbase.common.util;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    public static Date getDayFirst(Date date) {
        return asDate(toLocalDate(date).atStartOfDay());
    }

    public static Date getDayLast(Date date) {
        // LocalTime.MAX ends at 23:59:59.999999999, but Date keeps only milliseconds, so the
        // result is 23:59:59.999.
        return asDate(toLocalDate(date).atTime(LocalTime.MAX));
    }

    public static Date asDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date getNowDate() {
        return new Date();
    }

    public static Date getFirstDayOfMonth() {
        return asDate(LocalDate.now().withDayOfMonth(1).atStartOfDay());
    }

    public static Date getLastDayOfMonth() {
        LocalDate today = LocalDate.now();
        // The last day of the month is returned at midnight, not at the end of that day.
        return asDate(today.withDayOfMonth(today.lengthOfMonth()).atStartOfDay());
    }

    /** 周一为一周的第一天 */
    public static Date getFirstDayOfWeek() {
        // with(MONDAY) stays within the current ISO week, so on a Sunday it goes back six days.
        return asDate(LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay());
    }

    public static Date getLastDayOfWeek() {
        // On a Monday this moves forward to the coming Sunday, at midnight.
        return asDate(LocalDate.now().with(DayOfWeek.SUNDAY).atStartOfDay());
    }

    public static String getDateTimeFormat(Date date) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe to
        // share.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String getDateFormat(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
