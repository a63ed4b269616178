/*
 * Emptiness checks; isNotNull uses the object's toString, so a blank string still counts as
 * present.
 */
package kd.occ.ocbase.common.util;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    public static boolean isNotNull(Object obj) {
        return obj != null && !obj.toString().isEmpty();
    }
}
