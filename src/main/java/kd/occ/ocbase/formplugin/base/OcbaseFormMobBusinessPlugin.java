package kd.occ.ocbase.formplugin.base;

import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;

/**
 * 移动端业务表单插件基类
 */
public class OcbaseFormMobBusinessPlugin extends OcbaseFormMobPlugin {

    /**
     * @param fireChangeEvent 为 false 时本次赋值不触发子类的值改变处理
     */
    public void setValue(String key, Object value, boolean fireChangeEvent) {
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
        return (DynamicObject) this.getModel().getValue(key, row);
    }

    public void selectAllEntry(String entryKey) {
        CardEntry entry = this.getView().getControl(entryKey);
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

    /** 我的页面的用户信息：由所在应用的页面扩展 */
    public void initUser() {
    }

    /** 我的页面的订单汇总：由所在应用的页面扩展 */
    public void initOrder() {
    }

    /** 购物车角标：购物车属于商城应用，本应用不持有 */
    public void setCartBadgeInfo() {
    }
}
