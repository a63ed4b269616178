/*
 * Sales order status codes B to F, from submitted through fully delivered to completed, read
 * through getValue.
 */
package kd.occ.ocbase.common.status;

/**
 * 销售订单状态
 */
public enum SaleOrderStatus {
    SUBMIT("B"), AUDIT("C"), PART_DELIVERY("D"), ALL_DELIVERY("E"), COMPLETED("F");

    private final String value;

    SaleOrderStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
