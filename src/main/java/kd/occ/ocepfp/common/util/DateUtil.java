package kd.occ.ocepfp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static String toDateStr(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
