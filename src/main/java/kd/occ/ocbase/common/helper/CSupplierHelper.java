/*
 * Collects the distinct sales organizations on enabled channel authorization rows whose order
 * channel is the given channel.
 */
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道的供货方
 */
public class CSupplierHelper {

    /** 已启用的订货关系中为该渠道供货的销售组织 */
    public static List<Long> getSupplierSaleOrgIdByChannelId(long channelId) {
        List<Long> saleOrgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_channel_authorize", "saleorg",
                new QFilter("orderchannel", "=", channelId).and("enable", "=", "1").toArray())) {
            // Rows with no sales organization read as 0 and are dropped; a duplicate keeps only
            // its first occurrence.
            if (row.getLong("saleorg") != 0L && !saleOrgIds.contains(row.getLong("saleorg"))) {
                saleOrgIds.add(row.getLong("saleorg"));
            }
        }
        return saleOrgIds;
    }
}
