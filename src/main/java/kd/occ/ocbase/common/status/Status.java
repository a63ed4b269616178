/*
 * Bill status codes A, B and C, whose toString returns the stored code.
 */
package kd.occ.ocbase.common.status;

/**
 * 单据状态：暂存、已提交、已审核
 */
public enum Status {
    SAVED("A"), SUBMITED("B"), AUDITED("C");

    private final String value;

    Status(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
