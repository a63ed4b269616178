/*
 * Null-tolerant accessors for DynamicObject that return 0, false, zero, an empty string or null
 * when the object is missing. A setter writes only a reference's id.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 空值安全的 DynamicObject 读写
 */
public class DynamicObjectUtils {

    public static long getPkValue(DynamicObject obj) {
        // The key goes through stringToLong, so numeric keys convert directly and string keys are
        // parsed.
        return obj == null ? 0L : CommonUtils.stringToLong(obj.getPkValue());
    }

    public static long getPkValue(DynamicObject obj, String refProp) {
        return obj == null ? 0L : getPkValue(obj.getDynamicObject(refProp));
    }

    public static long getLong(DynamicObject obj, String prop) {
        Object value = get(obj, prop);
        // A reference value yields its primary key, and any other value is converted by
        // stringToLong; a null object or value gives 0.
        return value instanceof DynamicObject ? getPkValue((DynamicObject) value) : CommonUtils.stringToLong(value);
    }

    public static boolean getBoolean(DynamicObject obj, String prop) {
        return obj != null && obj.getBoolean(prop);
    }

    public static BigDecimal getBigDecimal(DynamicObject obj, String prop) {
        // A null property value gives BigDecimal.ZERO instead of null.
        return obj == null || obj.get(prop) == null ? BigDecimal.ZERO : obj.getBigDecimal(prop);
    }

    public static Date getDate(DynamicObject obj, String prop) {
        return obj == null ? null : obj.getDate(prop);
    }

    public static String getString(DynamicObject obj, String prop) {
        return obj == null || obj.get(prop) == null ? "" : obj.getString(prop);
    }

    public static Object get(DynamicObject obj, String prop) {
        return obj == null ? null : obj.get(prop);
    }

    public static DynamicObject getDynamicObject(DynamicObject obj, String prop) {
        return obj == null ? null : obj.getDynamicObject(prop);
    }

    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String prop) {
        return obj == null ? null : obj.getDynamicObjectCollection(prop);
    }

    /** 只设置基础资料的主键，引用对象由 loadRefence 填充；0 表示清空 */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String refProp, long pk) {
        // Clearing the object first leaves only the _id column set. A pk of 0 writes null there,
        // which removes the reference.
        obj.set(refProp, null);
        obj.set(refProp + "_id", pk == 0L ? null : pk);
    }
}
