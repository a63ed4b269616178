/*
 * Goods type holding the stored code for combined goods, read through getValue.
 */
package kd.occ.ocbase.common.enums;

/**
 * 商品类型
 */
public enum GoodsTypeEnum {
    COMBINEGOODS("1003");

    private final String value;

    GoodsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
