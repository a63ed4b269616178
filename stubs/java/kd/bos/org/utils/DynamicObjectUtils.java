// Stand-in of the host platform's object copy helper.
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    /** Copies every value of the source but its id onto the target. */
    public static void copy(DynamicObject source, DynamicObject target) {
        source.copy().values().forEach((k, v) -> {
            if (!"id".equals(k)) {
                target.set(k, v);
            }
        });
    }
}
