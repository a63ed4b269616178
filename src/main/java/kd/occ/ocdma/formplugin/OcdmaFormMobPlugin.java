/*
 * Shared helpers for mobile ordering form plugins. One helper checks through a query whether an
 * enabled ordering relation with a given id exists. Another returns the id of the order line type
 * flagged as default, or a fixed id when there is none. A third returns the logged-in user's
 * ordering relation id; it shows a tip and returns 0 when the channel or the relation is not set.
 */
package kd.occ.ocdma.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobBusinessPlugin;

/**
 * Module           :订货分销平台
 * FormPlugin       :订货表单插件基类
 *
 */
public class OcdmaFormMobPlugin extends OcbaseFormMobBusinessPlugin {

    /**
	 * 检查的订货关系是否在订货关系表里存在
	 * @param supplyRelationId
	 */
	protected boolean isSupplyRelationExist(long supplyRelationId) {
		// Both filters must match, so a relation that exists but is not enabled counts as missing.
		return QueryServiceHelper.exists("ocdbd_channel_authorize", new QFilter[] {
				new QFilter("id", "=", supplyRelationId), new QFilter("enable", "=", EnableStatusEnum.ENABLE.toString())});
	}

	/**
	 * 获取默认的订货类型
	 */
	protected long getDefaultOrderlinetypeId() {
		DynamicObjectCollection dynObjColl = QueryServiceHelper.query("ocdbd_orderlinetype", "id", new QFilter("isdefault", "=", "1").toArray());
		// No default order line type found means a hard-coded id is returned instead of a queried
		// one.
		if (CommonUtils.isNull(dynObjColl)) {
			return 1275450144497713152L;
		}
		// If several types are flagged default, the first row of the query result is used.
		DynamicObject orderLineType = dynObjColl.get(0);
		return orderLineType.getLong("id");
	}

    /**
     * 获取订货关系ID
     */
    protected long getChannelAuthorize(){
        long channelId = B2BUserHelper.getLoginChannelId();
        // A channel id of 0 means the user has no channel, so the relation is not looked up at
        // all.
        if (channelId == 0) {
            this.getView().showTipNotification("未设置渠道用户，请联系管理员到渠道客户中心-渠道用户设置渠道用户信息！");
            return 0L;
        }
        long channelAuthorizeId = B2BUserHelper.getLoginSupplyRelationId();
        if (channelAuthorizeId == 0) {
            this.getView().showTipNotification("未设置渠道订货关系，请联系管理员设置订货关系！");
            return 0L;
        }
        // Callers should treat 0 as "not available"; the tip has already been shown by then.
        return channelAuthorizeId;
        
    }

}
