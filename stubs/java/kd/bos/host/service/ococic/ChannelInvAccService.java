// Replacement of the channel inventory app's stock account service: available stock rows, from the store.
package kd.bos.host.service.ococic;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ChannelInvAccService {

    /** The stock rows of the channels (and of the items, when given), references as ids. */
    public static List<JSONObject> queryChannelAvailableInventory(List<?> channelIds, List<?> itemIds) {
        QFilter filter = new QFilter("channelid", "in", channelIds);
        if (itemIds != null) {
            filter.and("itemid", "in", itemIds);
        }
        List<JSONObject> result = new ArrayList<>();
        for (DynamicObject row : Store.rows("ococic_channelinvacc")) {
            if (filter.test(row, null)) {
                JSONObject json = new JSONObject();
                row.values().forEach((k, v) -> json.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
                result.add(json);
            }
        }
        return result;
    }
}
