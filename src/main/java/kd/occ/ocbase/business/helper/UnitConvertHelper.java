/*
 * Converts a quantity between two units of one material by looking up each unit's
 * numerator/denominator rate and converting through the base unit.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计量单位换算：物料的多计量单位（bd_multimeasureunit）中，1 个该单位 = numerator / denominator 个基本单位
 */
public class UnitConvertHelper {

    /** 源单位数量换算为目标单位数量；单位相同、为 0 或未设换算率时按 1 换算 */
    public static BigDecimal calculateDestQty(BigDecimal qty, long materialId, long srcUnitId, long destUnitId) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnitId == destUnitId || srcUnitId == 0L || destUnitId == 0L) {
            return qty;
        }
        // Both rates are expressed in base units, so the result is qty × srcRate ÷ destRate. For
        // example, 3 boxes of 12 base units each, converted to packs of 4, give 3×12÷4 = 9,
        // rounded half-up to 10 places.
        BigDecimal destQty = qty.multiply(getRate(materialId, srcUnitId)).divide(getRate(materialId, destUnitId), 10, RoundingMode.HALF_UP);
        // Trailing zeros are stripped. For 10.0000000000 that yields 1E+1 with scale -1, so
        // setScale(0) turns it back into plain 10.
        return destQty.stripTrailingZeros().scale() < 0 ? destQty.setScale(0) : destQty.stripTrailingZeros();
    }

    private static BigDecimal getRate(long materialId, long unitId) {
        DynamicObject conv = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator", new QFilter[] {
                new QFilter("material", "=", materialId), new QFilter("measureunitid", "=", unitId)});
        // A unit with no multi-unit row counts as rate 1, the same as the base unit; a zero
        // denominator throws ArithmeticException.
        return conv == null ? BigDecimal.ONE : conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }
}
