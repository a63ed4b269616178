/*
 * Looks up the current user's login-customer record and reads its channel and supplierid
 * references as ids. Each getter reloads the record on every call, so each lookup is a separate
 * data read.
 */
package kd.occ.ocbase.business.b2b;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 登录用户的渠道客户信息：当前渠道（channel）与当前订货关系（supplierid）
 */
public class B2BUserHelper {

    public static final String LOGIN_CUSTOMER = "ocepfp_logincustomer";

    /**
     * @param loadFromDb 保留参数，登录客户总是从数据读取
     */
    public static DynamicObject getLoginCustomerEntity(boolean loadFromDb) {
        return BusinessDataServiceHelper.loadSingle(LOGIN_CUSTOMER, "user,channel,supplierid",
                new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray());
    }

    public static long getLoginChannelId() {
        // With no login-customer row this gives 0, because DynamicObjectUtils.getLong treats a
        // null object as 0.
        return DynamicObjectUtils.getLong(getLoginCustomerEntity(false), "channel");
    }

    public static long getLoginSupplyRelationId() {
        return DynamicObjectUtils.getLong(getLoginCustomerEntity(false), "supplierid");
    }
}
