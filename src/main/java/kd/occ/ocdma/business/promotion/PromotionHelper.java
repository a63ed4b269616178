/*
 * Finds the promotion policies that apply to an ordering channel and groups their ids by item id.
 * One query filter combines the enable flag, a validity window around the current time and the
 * sales org, and adds the sales channel only for channel supply. Each loaded policy is then
 * checked in memory, first against its channel rows and then against its item rows.
 */
package kd.occ.ocdma.business.promotion;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;

/**
 * 促销政策
 */
public class PromotionHelper {

    /**
     * 对订货渠道生效的促销政策：已启用、在有效期内、同一销售组织（渠道供时同一销售渠道），
     * 适用渠道为空或包含订货渠道。
     *
     * @return 商品id -> 适用的促销政策id
     */
    public static Map<Long, List<Object>> getPromotionPolicy(long orderChannelId, long saleOrgId, long saleChannelId,
            String supplyRelation, List<String> itemIds) {
        // Read once so both date bounds compare against the same instant; both bounds are
        // inclusive, so a policy that ends exactly now still counts.
        Date now = new Date();
        QFilter filter = new QFilter("enable", "=", "1").and("startdate", "<=", now).and("enddate", ">=", now)
                .and("saleorg", "=", saleOrgId);
        // The comparison starts from the enum side, so a null supplyRelation skips the sales
        // channel condition.
        if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
            filter.and("salechannel", "=", saleChannelId);
        }
        Map<Long, List<Object>> policies = new HashMap<>();
        for (DynamicObject policy : BusinessDataServiceHelper.load("ocdma_promotionpolicy", "id", filter.toArray())) {
            boolean forChannel = policy.getDynamicObjectCollection("channelentry").isEmpty() || policy
                    .getDynamicObjectCollection("channelentry").stream().anyMatch(row -> row.getLong("channel") == orderChannelId);
            for (DynamicObject row : policy.getDynamicObjectCollection("itementry")) {
                long itemId = row.getLong("item");
                // itemIds holds text, so the item id is compared as its decimal string. An item
                // that appears on two rows of one policy adds that policy twice.
                if (forChannel && itemIds.contains(String.valueOf(itemId))) {
                    policies.computeIfAbsent(itemId, k -> new ArrayList<>()).add(policy.getPkValue());
                }
            }
        }
        return policies;
    }
}
