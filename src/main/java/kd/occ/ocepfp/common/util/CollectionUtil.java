/*
 * Provides a non-empty check for collections and converts numeric strings to Long values.
 */
package kd.occ.ocepfp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 集合工具
 */
public class CollectionUtil {

    public static boolean isNotNull(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static List<Long> convertToLong(List<String> values) {
        List<Long> result = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                // A null element becomes the text "null", and that text, like any non-numeric or
                // space-padded text, throws NumberFormatException. A null list gives an empty
                // result.
                result.add(Long.valueOf(String.valueOf(value)));
            }
        }
        return result;
    }
}
