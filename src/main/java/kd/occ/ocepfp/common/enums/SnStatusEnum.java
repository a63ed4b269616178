/*
 * Lists the serial number statuses used here, each carrying the fixed string code that getValue
 * returns.
 */
package kd.occ.ocepfp.common.enums;

/**
 * 序列号状态：渠道出库、在途
 */
public enum SnStatusEnum {
    CHANNELOUTSTOCK("3"), ONWAY("4");

    private final String value;

    SnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
