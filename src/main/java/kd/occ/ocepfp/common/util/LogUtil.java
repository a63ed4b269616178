/*
 * Logs a throwable's toString, without the stack trace, at info level under the given class's
 * logger.
 */
package kd.occ.ocepfp.common.util;

import kd.bos.logging.LogFactory;

/**
 * 日志工具
 */
public class LogUtil {

    public static void info(Class<?> cls, Throwable e) {
        LogFactory.getLog(cls).info(String.valueOf(e));
    }
}
