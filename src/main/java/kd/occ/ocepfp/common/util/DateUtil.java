/*
 * Formats a date as yyyy-MM-dd text, or as an empty string for null, with a new formatter on each
 * call.
 */
package kd.occ.ocepfp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    public static String toDateStr(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
