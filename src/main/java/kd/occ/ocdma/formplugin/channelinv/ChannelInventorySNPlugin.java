/*
 * Shows the serial numbers behind one channel inventory row. On beforeBindData it copies the item,
 * material, units, quantities and thumbnail from the custom parameters into the form's fields. It
 * then refreshes the "billlistap" list with a filter built from the channel, the item and, when
 * present, the inventory key JSON, plus fixed stock type, stock status and serial status
 * conditions.
 */
package kd.occ.ocdma.formplugin.channelinv;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

public class ChannelInventorySNPlugin extends OcbaseFormMobPlugin {
    private static final Log logger = LogFactory.getLog(ChannelInventorySNPlugin.class);
    private static final String op_billlistap = "billlistap";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //初始化查询条件
        initSnFilter();
    }

    private void initSnFilter() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 商品、物料、库存单位、库存数、销售单位、销售数、商品图片
        setValue("itemid", customParams.get("itemid"));
        setValue("materialid", customParams.get("materialid"));
        setValue("stockunitid", customParams.get("stockunitid"));
        setValue("stockqty", customParams.get("stockqty"));
        setValue("saleunitid", customParams.get("saleunitid"));
        setValue("saleqty", customParams.get("saleqty"));
        setValue("thumbnail", customParams.get("thumbnail"));


        // String.valueOf turns an absent "invkeyjson" parameter into the text "null" before
        // parsing.
        JSONObject invkeyJson = JSONObject.parseObject(String.valueOf(customParams.get("invkeyjson")));

        BillList billList = this.getControl(op_billlistap);
        // 设置列表form
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("bos_list");
        parameter.setBillFormId("ococic_snmainfile");

        // 设置过滤条件
        QFilter filter = new QFilter("channelid", "=",customParams.get("channelid"));
        filter.and("itemid", "=", customParams.get("itemid"));
        // When the key JSON is null or has no fields, only channel, item and the fixed conditions
        // apply; otherwise each key dimension, including lot number and dates, must match exactly.
        if (invkeyJson != null && invkeyJson.size() > 0){
            filter.and("saleorgid", "=", invkeyJson.getLong("saleorgid"));
            filter.and("channelstockid", "=", invkeyJson.getLong("channelstockid"));
            filter.and("channellocationid", "=", invkeyJson.getLong("channellocationid"));
            filter.and("auxptyid", "=", invkeyJson.getLong("auxptyid"));
            filter.and("lotnum", "=", invkeyJson.getString("lotnum"));
            filter.and("keepertype", "=", invkeyJson.getString("keepertype"));
            filter.and("keeperid", "=", invkeyJson.getLong("keeperid"));
            filter.and("ownertype", "=", invkeyJson.getString("ownertype"));
            filter.and("ownerid", "=", invkeyJson.getLong("ownerid"));
            filter.and("productdate", "=", invkeyJson.getDate("productdate"));
            filter.and("effectivedate", "=", invkeyJson.getDate("effectivedate"));
            filter.and("projectid", "=", invkeyJson.getLong("projectid"));
        }
        // The stock type, stock status and serial status conditions are added in every case,
        // whatever the key holds.
        filter.and("channelstocktypeid", "=", 1042808009622820864L);
        filter.and("channelstockstatusid", "=", 1042689155454212096L);
        filter.and("snstatus", "=", "2");
        // The combined filter is handed to MobileControlUtils.BillListRefresh to reload the list
        // control.
        MobileControlUtils.BillListRefresh(billList,new QFilter[] {filter});
    }

}
