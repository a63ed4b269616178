// Replacement of the channel inventory app's resource stock service: available stock of the resource
// stocks permitted for the channels, summed from the store's channel stock rows in their warehouses.
package kd.bos.host.service.ococic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ResourcePermInventoryService {

    /**
     * One row per stock row: itemid, materialid, resourcestockid, qty, unitid, baseqty, baseunitid; no
     * resource stock named means every permitted one.
     */
    public static List<JSONObject> queryAvailableInventory(Map<String, Object> param) {
        QFilter permitted = new QFilter("enable", "=", "1").and("channelentry.channel", "in", param.get("channelidlist"));
        if (param.get("resourcestockidlist") != null && !((List<?>) param.get("resourcestockidlist")).isEmpty()) {
            permitted.and("id", "in", param.get("resourcestockidlist"));
        }
        String search = (String) param.get("searchvalue");
        QFilter items = QMatches.ftlike(new String[] {search}, new String[] {(String) param.get("searchfields")});
        List<JSONObject> result = new ArrayList<>();
        for (DynamicObject stock : BusinessDataServiceHelper.load("ococic_resourcestock", "id", permitted.toArray())) {
            QFilter inStock = new QFilter("channelstockid", "in", stock.getDynamicObjectCollection("warehouseentry")
                    .stream().map(row -> row.getLong("warehouse")).toArray());
            for (DynamicObject row : Store.rows("ococic_channelinvacc")) {
                DynamicObject item = row.getDynamicObject("itemid");
                if (inStock.test(row, null) && item != null && (search == null || search.isEmpty() || items.test(item, null))) {
                    JSONObject json = new JSONObject();
                    json.put("itemid", item.getPkValue());
                    json.put("materialid", row.getLong("itemid.material"));
                    json.put("resourcestockid", stock.getPkValue());
                    json.put("qty", row.getBigDecimal("stockqty"));
                    json.put("unitid", row.getLong("stockunitid"));
                    json.put("baseqty", row.getBigDecimal("baseqty"));
                    json.put("baseunitid", row.getLong("baseunitid"));
                    result.add(json);
                }
            }
        }
        return result;
    }
}
