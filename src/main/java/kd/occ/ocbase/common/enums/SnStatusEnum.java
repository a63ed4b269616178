/*
 * Serial number status holding the in-stock code, read through getValue.
 */
package kd.occ.ocbase.common.enums;

/**
 * 序列号状态
 */
public enum SnStatusEnum {
    INSTOCK("2");

    private final String value;

    SnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
