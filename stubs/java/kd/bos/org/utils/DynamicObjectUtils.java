// Stand-in of the host platform's object copy helper.
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    /** Copies every value of the source, its entry rows as copies, onto the target. */
    public static void copy(DynamicObject source, DynamicObject target) {
        source.copy().values().forEach(target::set);
    }
}
