/*
 * Lists the ids of enabled inventory resources that have a channel entry matching any of the given
 * channels, optionally narrowed to a list of resource ids.
 */
package kd.occ.ocbase.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存资源权限
 */
public class ResourcePermHelper {

    /**
     * 对这些渠道授权的已启用库存资源
     *
     * @param resourceIds 限定的库存资源，为 null 时不限定
     */
    public static List<Long> getResourcePermResourceStockIdList(List<Long> channelIds, List<Long> resourceIds) {
        QFilter filter = new QFilter("enable", "=", "1").and("channelentry.channel", "in", channelIds);
        // Null skips the restriction; a non-null list is always added as an in-condition.
        if (resourceIds != null) {
            filter.and("id", "in", resourceIds);
        }
        List<Long> ids = new ArrayList<>();
        for (Object id : QueryServiceHelper.queryPrimaryKeys("ococic_resourcestock", filter.toArray(), null, -1)) {
            // Each primary key is cast directly to Long, so a key of another type throws
            // ClassCastException here.
            ids.add((Long) id);
        }
        return ids;
    }
}
