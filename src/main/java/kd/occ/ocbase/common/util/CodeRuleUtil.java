/*
 * Asks the platform's code rule service for a number for the given entity.
 */
package kd.occ.ocbase.common.util;

import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编码规则工具
 */
public class CodeRuleUtil {

    public static String readCodeRule(String entityNumber) {
        return CodeRuleServiceHelper.getNumber(entityNumber);
    }
}
