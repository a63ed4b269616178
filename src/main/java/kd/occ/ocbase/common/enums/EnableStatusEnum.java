/*
 * Enabled status with its stored code "1", readable through either getValue or toString.
 */
package kd.occ.ocbase.common.enums;

/**
 * 使用状态
 */
public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
