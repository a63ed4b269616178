package kd.occ.ocbase.common.pagemodel.ococic;

/**
 * 库存上报单
 */
public class OcocicInventoryreport {
    /** 默认单据类型 */
    public static final long BILLTYPE_DEFALUT = 1001L;
}
