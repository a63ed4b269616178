// Stand-in of the host platform's code rule service: prefix, date and a number unique in the store.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.host.Store;

public class CodeRuleServiceHelper {
    /** For example ococic_channelinbill gives CHA-20261217-0001, the next free number of the day. */
    public static String getNumber(String entityNumber) {
        String name = entityNumber.substring(entityNumber.indexOf('_') + 1);
        String prefix = name.substring(0, Math.min(3, name.length())).toUpperCase() + "-"
                + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        int seq = 1;
        while (true) {
            String number = String.format("%s%04d", prefix, seq++);
            if (Store.rows(entityNumber).stream().noneMatch(row -> number.equals(row.get("billno")))) {
                return number;
            }
        }
    }
}
