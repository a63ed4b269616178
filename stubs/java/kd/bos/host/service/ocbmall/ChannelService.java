// Replacement of the mall app's channel service: default warehouses and locations, from the store.
package kd.bos.host.service.ocbmall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ChannelService {

    /** Channel id -> its default (isdefault) audited, enabled warehouse, for the channels that have one. */
    public static Map<String, DynamicObject> getDefaultWarehouseMap(List<String> channelIds) {
        Map<String, DynamicObject> warehouses = new HashMap<>();
        for (String channelId : channelIds) {
            DynamicObject warehouse = BusinessDataServiceHelper.loadSingle("ococic_warehouse", "id", new QFilter[] {
                    new QFilter("ownerchannelid", "=", Long.parseLong(channelId)), new QFilter("isdefault", "=", true),
                    new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
            if (warehouse != null) {
                warehouses.put(channelId, warehouse);
            }
        }
        return warehouses;
    }

    /** Warehouse id -> its default enabled location, for the warehouses that have one. */
    public static Map<String, DynamicObject> getDefaultLocationMap(List<String> warehouseIds) {
        Map<String, DynamicObject> locations = new HashMap<>();
        for (String warehouseId : warehouseIds) {
            DynamicObject location = BusinessDataServiceHelper.loadSingle("ococic_location", "id", new QFilter[] {
                    new QFilter("warehouseid", "=", Long.parseLong(warehouseId)), new QFilter("isdefault", "=", true),
                    new QFilter("enable", "=", "1")});
            if (location != null) {
                locations.put(warehouseId, location);
            }
        }
        return locations;
    }
}
