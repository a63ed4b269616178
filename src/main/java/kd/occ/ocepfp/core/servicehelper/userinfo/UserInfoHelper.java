/*
 * Reads and writes the login customer's channel context. One method picks an enabled channel
 * authorization for an ordering channel. The other loads the current user's login customer record,
 * creates it for the request user when it is absent, sets its channel and authorization
 * references, and saves it in one call.
 */
package kd.occ.ocepfp.core.servicehelper.userinfo;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;

/**
 * 登录客户信息
 */
public class UserInfoHelper {

    /** 订货渠道已启用的订货关系中 id 最小的一个，没有时为 0 */
    public static long getChannelAuthByOrderChannelId(long orderChannelId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("ocdbd_channel_authorize", "id", new QFilter[] {
                new QFilter("orderchannel", "=", orderChannelId), new QFilter("enable", "=", "1")}, "id");
        // An empty result gives 0 instead of an exception, so callers test the id rather than
        // catch anything.
        return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }

    /** 保存登录用户的当前渠道与订货关系；0 表示清空 */
    public static void updateLoginCustomer(long orderChannelId, long supplyRelationId) {
        DynamicObject customer = B2BUserHelper.getLoginCustomerEntity(false);
        // A new record is linked to the request's current user, loaded from bos_user; an existing
        // record keeps the user it already has.
        if (customer == null) {
            customer = BusinessDataServiceHelper.newDynamicObject(B2BUserHelper.LOGIN_CUSTOMER);
            customer.set("user", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        }
        // Both references are overwritten on every call, each from its own loadSingle.
        customer.set("channel", BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel"));
        customer.set("supplierid", BusinessDataServiceHelper.loadSingle(supplyRelationId, "ocdbd_channel_authorize"));
        SaveServiceHelper.save(new DynamicObject[] {customer});
    }
}
