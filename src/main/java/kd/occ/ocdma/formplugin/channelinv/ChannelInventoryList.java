/*
 * Lists available channel inventory on a mobile form. The channel field defaults to the login
 * channel, and its F7 picker is limited to authorized channels. setItemInvList fills the
 * "iteminvlist" entry both before binding and on each "btnquery" click: it finds items by
 * full-text search on the "itemsearch" text, then sends their ids and the chosen channel ids to
 * ChannelInvAccService. The returned rows are written as they are, or summed per item when the sum
 * mode is "B". The "btnserial" button opens the serial-number form as a floating page and passes
 * the selected row's quantities, units and inventory key JSON as custom parameters.
 */
package kd.occ.ocdma.formplugin.channelinv;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

public class ChannelInventoryList extends OcbaseFormMobPlugin implements BeforeF7SelectListener {

    private static final String OP_ITEMSEARCH = "itemsearch";
    private static final String CHANNEL       = "channel";
    private static final String ISALLCHANNEL  = "isallchannel";
    private static final String BTNCLOSE = "btnclose";
    private static final String SUMMODE = "summode";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the two button keys that click switches on.
        addClickListeners(new String[]{"btnquery", "btnserial"});
        // 注册基础资料字段事件监听
        this.addF7Listener(this, new String[]{CHANNEL});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认为当前登录渠道
        long channelId = getChannelId();
        setValue(CHANNEL, new Long[]{channelId});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //初始化交易商品可售库存
        setItemInvList();
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the channel field gets an extra filter; any other F7 field passes through
        // unchanged.
        String key = e.getProperty().getName();
        switch (key) {
            case CHANNEL:
                // 过滤用户有权限的渠道
                List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
                QFilter qFilter = new QFilter("id", "in", channelIdList);
                F7Utils.addF7Filter(e, qFilter);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String button = control.getKey();
        switch (button) {
            case "btnquery":
                //查询可售库存
                setItemInvList();
                break;
            case "btnserial":
                //查看序列号
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdma_channelinv_sn");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);

                Map<String, Object> hashMap = new HashMap<String, Object>(9);
                //选中行
                DynamicObject rowEntry = getRowInfo("iteminvlist", getCurrentRowIndex("iteminvlist"));
                // Channel and item are read with getValue without a row index, and
                // DynamicObjectUtils.getPkValue turns them into primary keys for the custom
                // parameters.
                DynamicObject channel = (DynamicObject) getValue("channelid");
                DynamicObject item = (DynamicObject) getValue("itemid");

                hashMap.put("channelid", DynamicObjectUtils.getPkValue(channel));
                hashMap.put("itemid", DynamicObjectUtils.getPkValue(item));
                hashMap.put("materialid", rowEntry.getLong("materialid_id"));
                hashMap.put("stockunitid", rowEntry.getLong("stockunitid_id"));
                hashMap.put("stockqty", rowEntry.getBigDecimal("stockqty"));
                hashMap.put("saleunitid", rowEntry.getLong("saleunitid_id"));
                hashMap.put("saleqty", rowEntry.getBigDecimal("saleqty"));
                hashMap.put("invkeyjson", rowEntry.getString("invkeyjson"));
                hashMap.put("thumbnail", DynamicObjectUtils.getString(item,"thumbnail"));
                showParameter.setCustomParams(hashMap);
                getView().showForm(showParameter);

                break;
        }
    }

    /**
     * 查询可用库存
     *
     */
    private void setItemInvList() {
        // Channel ids come from all authorized channels when "isallchannel" is checked, otherwise
        // from the multi-value channel field; if that field holds another type, the list stays
        // null and the method ends right after clearing the entry.
        List<Long> channelIdList = null;
        Object channels = getModel().getValue(CHANNEL);
        boolean isallchannel = (boolean) getModel().getValue(ISALLCHANNEL);

        if (isallchannel) {
            channelIdList = CUserHelper.getAuthorizedChannelIdList();
        } else {
            if (channels instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection mulChannels = (MulBasedataDynamicObjectCollection) channels;
                // Each multi-basedata row wraps the real channel in "fbasedataid", whose primary
                // key is the channel id.
                channelIdList = mulChannels.stream()
                        .map(channelItem -> (Long) ((DynamicObject) channelItem.get("fbasedataid")).getPkValue())
                        .collect(Collectors.toList());
            }
        }

        //库存列表
        IDataModel model = this.getModel();
        // The entry is cleared before any early return, so a query with no channels, no matching
        // items or no inventory leaves the list empty instead of showing stale rows.
        model.deleteEntryData("iteminvlist");

        if (channelIdList == null || channelIdList.size() == 0) {
            return;
        }

        //商品搜索列
        MobileSearch itemsearch = this.getControl(OP_ITEMSEARCH);
        String searchValue = itemsearch.getText();
        // A missing search text is treated as an empty string before matching.
        searchValue = searchValue == null ? "" : searchValue.trim();
        String searchFields = "number,name,modelnum";
        // Only enabled items that full-text match the text on number, name or model number are
        // returned, and their ids bound the inventory query below.
        DynamicObjectCollection itemDynObjCol = this.queryItemDynObjCol(searchValue, searchFields);
        if (CollectionUtils.isEmpty(itemDynObjCol)) {
            return;
        }
        // 商品id列表
        List<Long> itemidList = new ArrayList<>(itemDynObjCol.size());
        // 商品id-商品映射
        Map<Long, DynamicObject> itemidObjectMap = new HashMap<>(itemDynObjCol.size());
        for (DynamicObject itemDynObj : itemDynObjCol) {
            long itemid = itemDynObj.getLong("id");
            itemidList.add(itemid);
            itemidObjectMap.put(itemid, itemDynObj);
        }

        // The remote service receives the channel ids and item ids and returns JSON rows with
        // item, channel, quantities, units and the key dimensions read below.
        List<JSONObject> channelInvAccResults = (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ",
                "ococic", "ChannelInvAccService", "queryChannelAvailableInventory", new Object[] { channelIdList, itemidList});
        if (CollectionUtils.isEmpty(channelInvAccResults)) {
            return;
        }
        boolean isShowChannel = true;//渠道字段是否显示
        List<JSONObject> groupKeyResults = new ArrayList<>();

        String summode = String.valueOf(getModel().getValue(SUMMODE));
        // In sum mode "B" rows are merged by item id alone: the first row for an item is kept, and
        // later rows add their stockqty and baseqty into it in place, so channel, lot and units
        // come from that first row. For example, item 7 with stockqty 3 in one channel and 4 in
        // another becomes one row with stockqty 7, and no channel or inventory key is written for
        // it.
        if(StringUtils.equals(summode,"B")){
            isShowChannel = false;
            Map<String,JSONObject> groupKeyResultMap = new HashMap<>(channelInvAccResults.size());

            for(JSONObject channelInvAccResult : channelInvAccResults){

                String groupKey = channelInvAccResult.getString("itemid");

                JSONObject mapInvAccResult = groupKeyResultMap.get(groupKey);
                if(mapInvAccResult==null){
                    groupKeyResults.add(channelInvAccResult);
                    groupKeyResultMap.put(groupKey,channelInvAccResult);
                }else{

                    // 实物库存数量
                    BigDecimal sumStockQty = mapInvAccResult.getBigDecimal("stockqty").add(channelInvAccResult.getBigDecimal("stockqty"));
                    // 基础可售数量
                    BigDecimal sumBaseQty = mapInvAccResult.getBigDecimal("baseqty").add(channelInvAccResult.getBigDecimal("baseqty"));

                    mapInvAccResult.put("stockqty",sumStockQty);
                    mapInvAccResult.put("baseqty",sumBaseQty);
                }
            }
        }else{
            // Any other mode keeps the service rows unchanged, one entry row each, with channel
            // and inventory key filled.
            groupKeyResults = channelInvAccResults;
        }


        // Rows are created in one batch, and each returned index is used both as the entry row and
        // as the position in groupKeyResults.
        int[] indexes = model.batchCreateNewEntryRow("iteminvlist", groupKeyResults.size());
        for (int index : indexes) {

            JSONObject groupKeyResult = groupKeyResults.get(index);
            long itemid = groupKeyResult.getLong("itemid");
            // 实物库存数量
            BigDecimal stockqty = groupKeyResult.getBigDecimal("stockqty");
            // 基础可售数量
            BigDecimal baseqty = groupKeyResult.getBigDecimal("baseqty");
            // 基础单位
            long baseunitid = groupKeyResult.getLong("baseunitid");
            // 库存单位
            long stockunitid = groupKeyResult.getLong("stockunitid");
            //批号
            String lotnum = groupKeyResult.getString("lotnum");

            if(isShowChannel){

                // 渠道
                model.setValue("channelid", groupKeyResult.getLong("channelid"), index);

                // 未汇总时存入分录
                JSONObject invkeyJson = new JSONObject();
                invkeyJson.put("saleorgid", groupKeyResult.getLong("saleorgid"));
                invkeyJson.put("channelid", groupKeyResult.getLong("channelid"));
                invkeyJson.put("channelstockid", groupKeyResult.getLong("channelstockid"));
                invkeyJson.put("channellocationid", groupKeyResult.getLong("channellocationid"));
                invkeyJson.put("itemid", itemid);
                invkeyJson.put("auxptyid", groupKeyResult.getLong("auxptyid"));
                invkeyJson.put("lotnum", lotnum);
                invkeyJson.put("stockunitid", stockunitid);
                invkeyJson.put("baseunitid", groupKeyResult.getLong("baseunitid"));
                invkeyJson.put("channelstockstatusid", groupKeyResult.getLong("channelstockstatusid"));
                invkeyJson.put("channelstocktypeid", groupKeyResult.getLong("channelstocktypeid"));
                invkeyJson.put("keepertype", groupKeyResult.getString("keepertype"));
                invkeyJson.put("keeperid", groupKeyResult.getLong("keeperid"));
                invkeyJson.put("ownertype", groupKeyResult.getString("ownertype"));
                invkeyJson.put("ownerid", groupKeyResult.getLong("ownerid"));
                invkeyJson.put("productdate", groupKeyResult.getDate("productdate"));// 生产日期
                invkeyJson.put("effectivedate", groupKeyResult.getDate("effectivedate"));// 失效日期
                invkeyJson.put("projectid", groupKeyResult.getLong("projectid"));// 项目

                model.setValue("invkeyjson", invkeyJson.toJSONString(), index);
            }
            // 商品
            model.setValue("itemid", itemid, index);
            // 库存数
            model.setValue("stockqty", stockqty, index);
            // 库存单位
            model.setValue("stockunitid", stockunitid, index);
            //批次
            model.setValue("lotnum", lotnum, index);
            // 可采购数
            DynamicObject itemDynObj = itemidObjectMap.get(itemid);
            // Items missing from the search map get no sale quantity, sale unit, material or
            // serial flag.
            if (itemDynObj != null) {
                long materialid = itemDynObj.getLong("material");
                long saleunitid = itemDynObj.getLong("saleunit");
                // Sale quantity is baseqty converted from the row's base unit into the item's sale
                // unit for its material, while stockqty stays in the stock unit.
                BigDecimal saleqty = UnitConvertHelper.calculateDestQty(baseqty, materialid, baseunitid, saleunitid);
                model.setValue("saleqty", saleqty, index);
                // 销售单位
                model.setValue("saleunitid", saleunitid, index);
                //物料id
                model.setValue("materialid", materialid, index);
                //是否启用序列号
                model.setValue("enableserial",itemDynObj.getBoolean("enableserial"),index);
            }


        }


    }

    private DynamicObjectCollection queryItemDynObjCol(String searchValue, String searchFields) {
        String selectFields = String.join(",", "id", "saleunit", "material", "enableserial", "thumbnail");
        QFilter filter = new QFilter("enable", "=", "1");
        // The search value is passed as a single term, and the three field names as one
        // comma-joined entry.
        filter.and(QMatches.ftlike(new String[] { searchValue }, new String[] { searchFields }));
        return QueryServiceHelper.query("ocdbd_iteminfo", selectFields, filter.toArray());
    }

    /**
     * 获取当前登录渠道id
     *
     * @return long
     */
    private long getChannelId() {
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();
        String cacheChannelId = parentPageCache.get("channelId");
        long channelId;
        // A cached "channelId" from the parent page wins, otherwise the B2B login channel is used;
        // the cached string must be numeric, since Long.parseLong throws on anything else.
        if (cacheChannelId != null) {
            channelId = Long.parseLong(cacheChannelId);
        } else {
            channelId = B2BUserHelper.getLoginChannelId();
        }
        return channelId;
    }

}
