/*
 * Produces item filters for a sales organization, matching enabled items owned by that
 * organization; the channel arguments are accepted but do not enter the filter.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 商品销售控制
 */
public class ItemNSaleControlUtil {

    /**
     * 销售组织可销售的已启用商品的过滤；没有销售组织时为 null
     */
    public static List<QFilter> getItemFilterBySaleChannel(long saleOrgId, long saleChannelId, long orderChannelId) {
        if (saleOrgId == 0L) {
            // Callers get null rather than an empty list, so they must null-check it, as
            // F7Utils.addF7Filter does.
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("saleorg", "=", saleOrgId));
        return filters;
    }

    /**
     * 不控制销售范围时销售组织可销售的商品的过滤，同 getItemFilterBySaleChannel
     *
     * @param saleChannelIds 保留参数
     * @param itemIds 保留参数
     */
    public static List<QFilter> getItemFilterNosr(long saleOrgId, long channelId, List<Long> saleChannelIds, List<Long> itemIds) {
        return getItemFilterBySaleChannel(saleOrgId, 0L, channelId);
    }
}
