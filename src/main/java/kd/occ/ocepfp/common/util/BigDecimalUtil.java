/*
 * Rounds a decimal half-up to a given scale and turns null into zero at that scale.
 */
package kd.occ.ocepfp.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值工具
 */
public class BigDecimalUtil {

    public static BigDecimal setScale(BigDecimal value, int scale) {
        // Zero only gains trailing zeros, so no rounding mode is needed on that branch.
        return value == null ? BigDecimal.ZERO.setScale(scale) : value.setScale(scale, RoundingMode.HALF_UP);
    }
}
