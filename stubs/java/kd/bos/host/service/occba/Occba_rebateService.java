// Replacement of the settlement app's rebate service: account balances of a channel, from the store.
package kd.bos.host.service.occba;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class Occba_rebateService {

    /** {"data": {"totalAmount": sum of the balances of the channel's accounts of that type}}; no total without such an account. */
    public static JSONObject getCollectAccountAmount(String channelId, String accountType) {
        BigDecimal total = null;
        for (DynamicObject account : QueryServiceHelper.query("occba_account", "balance", new QFilter[] {
                new QFilter("channel", "=", Long.parseLong(channelId)), new QFilter("accounttype", "=", accountType)})) {
            total = account.getBigDecimal("balance").add(total == null ? BigDecimal.ZERO : total);
        }
        JSONObject data = new JSONObject();
        data.put("totalAmount", total);
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }
}
