/*
 * Small helpers for null-tolerant conversion and for building operation options; stringToLong
 * relies on isNull to treat empty values as 0.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;

import kd.bos.dataentity.OperateOption;

/**
 * 通用工具
 */
public class CommonUtils {

    public static String convertObjectToString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }

    /**
     * @param isHasRight 是否跳过权限校验
     */
    public static OperateOption getOperateOption(boolean isHasRight) {
        OperateOption option = OperateOption.create();
        // The flag is stored under ishasright as the text "true" or "false".
        option.setVariableValue("ishasright", String.valueOf(isHasRight));
        return option;
    }

    /** 带数据互斥的操作参数 */
    public static OperateOption getMutexOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex", "true");
        return option;
    }

    public static boolean isFromWeixin(String userAgent) {
        return userAgent != null && userAgent.contains("MicroMessenger");
    }

    public static boolean isNull(Object obj) {
        // Null, an empty collection and an empty string count as null; a blank string such as "  "
        // does not.
        return obj == null || obj instanceof Collection && ((Collection<?>) obj).isEmpty()
                || obj instanceof String && ((String) obj).isEmpty();
    }

    public static long stringToLong(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        // Numbers are truncated by longValue, so 3.9 gives 3. Other values are trimmed and parsed,
        // so " 42 " gives 42 and "abc" throws NumberFormatException.
        return isNull(obj) ? 0L : Long.parseLong(obj.toString().trim());
    }
}
