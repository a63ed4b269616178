/*
 * Mobile business form base that adds value setting with suppressible change handling, card entry
 * selection, and the name and counts shown on a "my" page. The setValue overloads temporarily
 * switch the inherited triggerChangeEvent flag, which subclasses read in their change handling.
 * initOrder and setCartBadgeInfo run one query per badge and write the row count to that control's
 * badge.
 */
package kd.occ.ocbase.formplugin.base;

import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.status.SaleOrderStatus;

/**
 * 移动端业务表单插件基类
 */
public class OcbaseFormMobBusinessPlugin extends OcbaseFormMobPlugin {

    /**
     * @param fireChangeEvent 为 false 时本次赋值不触发子类的值改变处理
     */
    public void setValue(String key, Object value, boolean fireChangeEvent) {
        // The previous flag is saved and restored in finally, so nested calls and exceptions leave
        // the outer setting intact.
        boolean old = this.triggerChangeEvent;
        this.triggerChangeEvent = fireChangeEvent;
        try {
            this.getModel().setValue(key, value);
        } finally {
            this.triggerChangeEvent = old;
        }
    }

    public void setValue(String key, Object value, int row, boolean fireChangeEvent) {
        boolean old = this.triggerChangeEvent;
        this.triggerChangeEvent = fireChangeEvent;
        try {
            this.getModel().setValue(key, value, row);
        } finally {
            this.triggerChangeEvent = old;
        }
    }

    public DynamicObject getF7Value(String key, int row) {
        // The cell value is cast, so the field must be a basedata field or the cast fails.
        return (DynamicObject) this.getModel().getValue(key, row);
    }

    public void selectAllEntry(String entryKey) {
        CardEntry entry = this.getView().getControl(entryKey);
        // Builds indexes 0 to rowCount-1, so 3 rows give [0,1,2]; an empty entry selects nothing.
        entry.selectRows(IntStream.range(0, this.getModel().getEntryRowCount(entryKey)).toArray(), 0);
    }

    public void unSelectAllEntry(String entryKey) {
        CardEntry entry = this.getView().getControl(entryKey);
        entry.selectRows(new int[0], 0);
    }

    /** 退出登录，回到该门户的登录页 */
    public void logout(String entityId) {
        this.getView().executeClientCommand("logout", entityId);
    }

    /** 我的页面的用户信息：登录用户的名称 */
    public void initUser() {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        Label userName = this.getView().getControl("username");
        userName.setText(user == null ? "" : user.getString("name"));
    }

    /** 我的页面的订单汇总：当前渠道待审核（b）、待发货（c）、部分发货（d）的销售订单数，显示为快捷入口的角标；未选渠道时不显示 */
    public void initOrder() {
        // Returns without touching the badges when channelid is empty, so earlier counts stay as
        // they were.
        Object channelId = this.getF7PKValue("channelid");
        if (channelId == null) {
            return;
        }
        String[] keys = {"b", "c", "d"};
        SaleOrderStatus[] statuses = {SaleOrderStatus.SUBMIT, SaleOrderStatus.AUDIT, SaleOrderStatus.PART_DELIVERY};
        for (int i = 0; i < keys.length; i++) {
            // Counts by loading every matching id and taking the size of the result.
            int count = QueryServiceHelper.query("ocbsoc_saleorder", "id", new QFilter[] {
                    new QFilter("orderchannelid", "=", channelId), new QFilter("billstatus", "=", statuses[i].getValue())}).size();
            this.getView().getControl(keys[i]).setBadge(count);
        }
    }

    /** 购物车角标：登录渠道在商城购物车（ocbmall_cart）中的商品行数 */
    public void setCartBadgeInfo() {
        // Uses the login channel from B2BUserHelper, not the form's channel field; with no login
        // customer the id is 0.
        int count = QueryServiceHelper.query("ocbmall_cart", "id",
                new QFilter("orderchannelid", "=", B2BUserHelper.getLoginChannelId()).toArray()).size();
        this.getView().getControl("cart").setBadge(count);
    }
}
