/*
 * Loads channel serial number records by number and flattens each into a JSON object, wrapped as
 * {"data": [...]}. Each object carries the record's own fields, its referenced ids and details of
 * its item. The two shorter overloads forward to the full one with no item filter, and the first
 * also passes no status filter. Reference columns are read through DynamicObjectUtils, so a
 * missing reference becomes 0.
 */
package kd.occ.ocbase.common.helper;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 渠道序列号档案
 */
public class CSerialHelper {

    /**
     * Reference properties of the serial record, copied into the JSON as ids under the same keys.
     */
    private static final String[] SERIAL_REFS = {"itemid", "auxptyid", "lotid", "channelstockid", "channellocationid",
            "channelstockstatusid", "channelstocktypeid", "keeperid", "ownerid", "projectid"};
    /**
     * Reference properties of the serial's item, also copied as ids under the same keys.
     */
    private static final String[] ITEM_REFS = {"material", "retailunit", "baseunit", "serialunit"};

    public static JSONObject getSerialDataByNumber(List<String> numbers, long channelId) {
        return getSerialDataByNumber(numbers, channelId, 0L, null);
    }

    public static JSONObject getSerialDataByNumber(List<String> numbers, long channelId, String snStatus) {
        return getSerialDataByNumber(numbers, channelId, 0L, snStatus);
    }

    /**
     * 渠道中这些编号的序列号及其商品信息，{"data": [...]}；商品为 0、状态为空时不按其过滤。
     */
    public static JSONObject getSerialDataByNumber(List<String> numbers, long channelId, long itemId, String snStatus) {
        QFilter filter = new QFilter("number", "in", numbers).and("channelid", "=", channelId);
        if (itemId > 0) {
            filter.and("itemid", "=", itemId);
        }
        // A null status skips the filter; an empty string is still applied as an equality.
        if (snStatus != null) {
            filter.and("snstatus", "=", snStatus);
        }
        JSONArray data = new JSONArray();
        for (DynamicObject serial : BusinessDataServiceHelper.load("ococic_snmainfile", "id", filter.toArray())) {
            JSONObject json = new JSONObject();
            // serialid is the raw primary key object, unlike the reference ids below, which are
            // converted to long.
            json.put("serialid", serial.getPkValue());
            json.put("serialno", serial.getString("number"));
            json.put("snstatus", serial.getString("snstatus"));
            json.put("lotnum", serial.getString("lotnum"));
            json.put("keepertype", serial.getString("keepertype"));
            json.put("ownertype", serial.getString("ownertype"));
            json.put("productdate", serial.getDate("productdate"));
            json.put("effectivedate", serial.getDate("effectivedate"));
            for (String ref : SERIAL_REFS) {
                json.put(ref, DynamicObjectUtils.getPkValue(serial, ref));
            }
            // A serial without an item yields 0 for each item id, a zero retail price and false
            // for enableserial.
            DynamicObject item = serial.getDynamicObject("itemid");
            for (String ref : ITEM_REFS) {
                json.put(ref, DynamicObjectUtils.getPkValue(item, ref));
            }
            json.put("retailprice", DynamicObjectUtils.getBigDecimal(item, "retailprice"));
            json.put("enableserial", DynamicObjectUtils.getBoolean(item, "enableserial"));
            data.add(json);
        }
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }
}
