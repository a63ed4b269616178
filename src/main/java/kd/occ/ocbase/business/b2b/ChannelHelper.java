/*
 * Resolves a channel's default warehouse and a warehouse's default location, returning 0 whenever
 * either is absent. The warehouse id comes from the return-order helper's flag lookup. A location
 * is only looked up when the warehouse has locations enabled.
 */
package kd.occ.ocbase.business.b2b;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.returnorder.ReturnOrderBusinessHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 渠道
 */
public class ChannelHelper {

    /** 渠道的默认仓库，没有时为 0 */
    public static long getChannelDefaultStockId(long channelId) {
        // Reuses the flagged-warehouse query with the isdefault flag, so the lowest id wins when
        // several match.
        return ReturnOrderBusinessHelper.getDefaultWarehouse(channelId, "isdefault");
    }

    /** 启用库位的仓库的可用默认库位，没有时为 0 */
    public static long getDefaultLocationId(long warehouseId) {
        if (warehouseId <= 0) {
            return 0L;
        }
        DynamicObject warehouse = QueryServiceHelper.queryOne("ococic_warehouse", "enablelocation",
                new QFilter("id", "=", warehouseId).toArray());
        // A missing warehouse row also returns here, since getBoolean reads a null object as
        // false.
        if (!DynamicObjectUtils.getBoolean(warehouse, "enablelocation")) {
            return 0L;
        }
        DynamicObject location = QueryServiceHelper.queryOne("ococic_location", "id", new QFilter[] {
                new QFilter("warehouseid", "=", warehouseId), new QFilter("isdefault", "=", true), new QFilter("enable", "=", "1")});
        return DynamicObjectUtils.getLong(location, "id");
    }
}
