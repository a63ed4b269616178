/*
 * Data status holding the audited code "C", read through getValue.
 */
package kd.occ.ocbase.common.enums;

/**
 * 数据状态
 */
public enum StatusEnum {
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
