/*
 * Yes/no flag whose single constant renders as its stored value "1" through toString.
 */
package kd.occ.ocbase.common.enums;

/**
 * 是否
 */
public enum Checked {
    YES("1");

    private final String value;

    Checked(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
