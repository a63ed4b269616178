// Replacement of the mall app's order service: goods offered to an order channel, computed from the store.
package kd.bos.host.service.ocbmall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrderService {

    /** Enabled items of the sale org that pass the filter. */
    public static DynamicObjectCollection getMarketableGoods(Object saleOrgId, Object saleChannelId, Object orderChannelId, QFilter filter) {
        return QueryServiceHelper.query("ocdbd_iteminfo", "id,number,name", new QFilter[] {
                new QFilter("enable", "=", "1"), new QFilter("saleorg", "=", saleOrgId), filter});
    }

    /** The order channel's goods by supplier, by quantity ordered over the last 30 days, most first. */
    public static List<JSONObject> getMostAmountOrderGoods(Object orderChannelId) {
        Map<String, JSONObject> goods = new LinkedHashMap<>();
        QFilter filter = new QFilter("orderchannelid", "=", orderChannelId)
                .and("orderdate", ">=", new Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000));
        for (DynamicObject row : QueryServiceHelper.query("ocbsoc_saleorder",
                "itementry.itemid,itementry.qty,supplyrelation,salechannelid,saleorgid", filter.toArray())) {
            DynamicObject item = Store.find("ocdbd_iteminfo", row.get("itementry.itemid"));
            if (item != null) {
                JSONObject json = goods.computeIfAbsent(item.getPkValue() + "/" + row.get("supplyrelation") + "/" + row.get("salechannelid") + "/" + row.get("saleorgid"),
                        k -> itemJson(item, row.getString("supplyrelation"), row.getLong("salechannelid"), row.getLong("saleorgid")));
                json.put("qty", json.getBigDecimal("qty").add(row.getBigDecimal("itementry.qty")));
            }
        }
        List<JSONObject> result = new ArrayList<>(goods.values());
        result.sort((a, b) -> b.getBigDecimal("qty").compareTo(a.getBigDecimal("qty")));
        return result;
    }

    /** For each showcase row of the home configuration, the goods of its item type offered to the order channel. */
    public static Map<Long, List<JSONObject>> getShowItemListGroupByType(Object orderChannelId, DynamicObjectCollection itemTypeList) {
        Map<Long, List<JSONObject>> result = new HashMap<>();
        DynamicObjectCollection relations = QueryServiceHelper.query("ocdbd_channel_authorize", "supplyrelation,salechannel,saleorg",
                new QFilter[] {new QFilter("orderchannel", "=", orderChannelId), new QFilter("enable", "=", "1")});
        for (DynamicObject itemType : itemTypeList) {
            List<JSONObject> items = new ArrayList<>();
            for (DynamicObject relation : relations) {
                for (DynamicObject item : QueryServiceHelper.query("ocdbd_iteminfo", "id,number,name", new QFilter[] {
                        new QFilter("enable", "=", "1"), new QFilter("itemtypeid", "=", itemType.get("itemtypeid")),
                        new QFilter("saleorg", "=", relation.get("saleorg"))})) {
                    items.add(itemJson(item, relation.getString("supplyrelation"), relation.getLong("salechannel"), relation.getLong("saleorg")));
                }
            }
            result.put(itemType.getLong("id"), items);
        }
        return result;
    }

    private static JSONObject itemJson(DynamicObject item, String supplyRelation, long saleCustomerId, long saleOrgId) {
        JSONObject json = new JSONObject();
        json.put("id", item.getPkValue());
        json.put("number", item.get("number"));
        json.put("name", item.get("name"));
        json.put("qty", BigDecimal.ZERO);
        json.put("supplyRelation", supplyRelation);
        json.put("saleCustomerId", saleCustomerId);
        json.put("saleorgid", saleOrgId);
        return json;
    }
}
