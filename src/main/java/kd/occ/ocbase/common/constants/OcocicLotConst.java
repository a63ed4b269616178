/*
 * Field keys for the production and expiry dates on a lot record.
 */
package kd.occ.ocbase.common.constants;

/**
 * 批号档案字段
 */
public class OcocicLotConst {
    public static final String EF_lotdate_productdate = "productdate";
    public static final String EF_lotdate_expiredate = "expiredate";
}
