/*
 * Supply relation codes: A for supply by the sales organization and B for supply by a parent
 * channel, read through getValue.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 供货关系：商家供（销售组织供货）、渠道供（上级渠道供货）
 */
public enum ChannelSupplyRelation {
    SUPPLY_ORG("A"), SUPPLY_CHANNEL("B");

    private final String value;

    ChannelSupplyRelation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
