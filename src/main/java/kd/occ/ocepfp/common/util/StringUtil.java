/*
 * Provides a non-empty check, joins values with a separator, and splits comma-separated text into
 * a list.
 */
package kd.occ.ocepfp.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isNotNull(Object obj) {
        // The check uses toString, so " " counts as present, while an object whose toString is
        // empty does not.
        return obj != null && !obj.toString().isEmpty();
    }

    public static String join(Object[] values, String separator) {
        List<String> parts = new ArrayList<>();
        for (Object value : values) {
            // A null element is joined as the text "null".
            parts.add(String.valueOf(value));
        }
        return String.join(separator, parts);
    }

    public static List<String> toList(String value) {
        // split drops trailing empty parts, so "a,,b," gives [a, "", b]. Copying into an ArrayList
        // makes the result growable, which Arrays.asList alone is not.
        return isNotNull(value) ? new ArrayList<>(Arrays.asList(value.split(","))) : new ArrayList<>();
    }
}
