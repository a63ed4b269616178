/*
 * Finds a channel's warehouse by a boolean flag field among its audited (status C), enabled
 * warehouses. The default return warehouse and, through ChannelHelper, the default stock warehouse
 * both use this lookup.
 */
package kd.occ.ocbase.business.helper.returnorder;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 退货业务
 */
public class ReturnOrderBusinessHelper {

    /** 渠道的默认退货仓 */
    public static long getDefaultReturnWarehouse(long channelId) {
        return getDefaultWarehouse(channelId, "isreturn");
    }

    /**
     * 渠道的已审核、可用仓库中，标记字段为是的仓库，多个时取 id 最小的，没有时为 0
     */
    public static long getDefaultWarehouse(long channelId, String flagField) {
        DynamicObjectCollection warehouses = QueryServiceHelper.query("ococic_warehouse", "id", new QFilter[] {
                new QFilter("ownerchannelid", "=", channelId), new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1"), new QFilter(flagField, "=", true)}, "id");
        // Sorting by id makes the first row the smallest id; ids 12 and 7 give 7.
        return warehouses.isEmpty() ? 0L : warehouses.get(0).getLong("id");
    }
}
