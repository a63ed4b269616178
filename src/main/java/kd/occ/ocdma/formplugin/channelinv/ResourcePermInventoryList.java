/*
 * Backs a mobile form that queries available inventory by resource stock for the channels the user
 * is authorized for. The resource-stock picker offers only stocks permitted for those channels.
 * The "btnquery" button gathers the chosen stock ids, the search text and the channel list, and
 * calls the ococic ResourcePermInventoryService.queryAvailableInventory service. It then refills
 * the "iteminvlist" entry. The summary mode decides the rows: null lists results as returned, "B"
 * merges rows by item plus resource stock, and any other value merges rows by item, summing qty
 * and baseqty.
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
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.ResourcePermHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * 功能描述:渠道查询资源库存
 */
public class ResourcePermInventoryList extends OcbaseFormMobPlugin implements BeforeF7SelectListener {

    /**
     * Key of the mobile search control whose text is sent as the search value.
     */
    private static final String OP_ITEMSEARCH = "itemsearch";
    //资源库存字段
    private static final String RESOURCESTOCK = "resourcestock";
    //关闭按钮
    private static final String BTNCLOSE = "btnclose";
    //展示方式字段
    private static final String SUMMODE = "summode";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners("btnquery");
        this.addF7Listener(this,RESOURCESTOCK);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Any enabled resource stock is enough to skip the tip. With none, the form still loads
        // and only shows a notification.
        QFilter filter = new QFilter("enable","=","1");
        boolean isExist = QueryServiceHelper.exists("ococic_resourcestock",filter.toArray());
        if (!isExist) {
            this.getView().showTipNotification("无可用的库存资源，请系统管理员在全网库存中心-库存资源中增加！");
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key){
            case RESOURCESTOCK:
                //获取到当前渠道id
                List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
                //过滤出当前渠道对应的库存资源
                List<Long> resourceStockIds = ResourcePermHelper.getResourcePermResourceStockIdList(channelIdList, null);
                // The picker is limited to the stock ids that ResourcePermHelper returns for the
                // authorized channels.
                QFilter qFilter = new QFilter("id", "in", resourceStockIds);
                F7Utils.addF7Filter(e, qFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String button = control.getKey();
        switch (button){
            // Only the query button is handled. Other clicks pass through to the base class alone.
            case "btnquery":
                setItemInvList();
                break;
        }
    }

    private void setItemInvList(){

        // This stays null, and null is sent to the service, when the field value is not a
        // multi-basedata collection.
        List<Long> resourceidlist = null;
        Object resourcestock = getModel().getValue(RESOURCESTOCK);
        if (resourcestock instanceof MulBasedataDynamicObjectCollection){
            MulBasedataDynamicObjectCollection resourcestockBaseColl =
                    (MulBasedataDynamicObjectCollection) resourcestock ;
            // Each row of the multi-basedata collection holds the referenced stock under
            // "fbasedataid", and its primary key is cast to Long.
            resourceidlist = resourcestockBaseColl.stream().map((k) -> ((Long)((DynamicObject) k.get("fbasedataid")).getPkValue())).collect(Collectors.toList());
        }

        // 获取可用渠道id
        List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();

        // 获取搜索框
        MobileSearch search = this.getControl(OP_ITEMSEARCH);
        // A null search text becomes an empty string, and any other text is trimmed before it is
        // sent.
        String searchText = search.getText() == null ? "" : search.getText().trim();
        // 获取搜索字段
        String searchFields = "number,name,modelnum";

        // 服务传入参数封装
        Map<String,Object> paramMap = new HashMap<>(4);
        // These map keys are the parameter names the service reads, so they must stay in step with
        // it.
        paramMap.put("searchvalue",searchText);//搜索框内容
        paramMap.put("searchfields",searchFields);//搜索字段
        paramMap.put("channelidlist",channelIdList);//可用渠道id
        paramMap.put("resourcestockidlist",resourceidlist);//资源库存id

        // 调用渠道资源库存查询方法
        List<JSONObject> resourcePermInvAccResults =(List<JSONObject>) DispatchServiceHelper.
                invokeBizService("occ","ococic","ResourcePermInventoryService"
                        ,"queryAvailableInventory",new Object[]{paramMap});

        // model层
        IDataModel model = this.getModel();
        // 删除界面明细上面信息
        model.deleteEntryData("iteminvlist");
        // 若库中无信息，无后续操作
        if(CollectionUtils.isEmpty(resourcePermInvAccResults)){
            // The entry is cleared before this check, so an empty result leaves an empty list
            // rather than old rows. Because the entry is emptied first, the batch-created row
            // indexes start at 0 and line up with positions in groupKeyResults.
            return ;
        }

        // Rows to display, in the order each group key is first seen.
        List<JSONObject> groupKeyResults = new ArrayList<>();
        // 判断汇总方式是否为空（ 不为空——商品资源库存汇总 ；为空——详细）
        Object summode = this.getModel().getValue(SUMMODE);
        // A null summary mode shows each returned row unchanged. The two grouped modes sum qty and
        // baseqty per group.
        if(summode!=null){
            // Mode "B" groups by item id plus resource stock id. For example, rows (item 10, stock
            // 1, qty 2), (10, 1, 3) and (10, 2, 4) give two rows: 10_1 with qty 5 and 10_2 with
            // qty 4.
            if(StringUtils.equals(summode.toString(),"B")){
                // 声明一个新的结果Map，key-组合键，value-结果信息汇总转换对象
                Map<String, JSONObject> groupKeyResultMap = new HashMap<>(resourcePermInvAccResults.size());
                // The first row seen for a key is kept and updated in place with later quantities.
                // Its other fields, such as unitid and materialid, come from that first row.
                for (JSONObject resourcePermInvAccResult : resourcePermInvAccResults) {
                    // 生成组合键（商品物料id+资源库存id）
                    String groupKey = resourcePermInvAccResult.getString("itemid")
                            + "_" + resourcePermInvAccResult.getString("resourcestockid");
                    // 存储组合键的结果信息
                    JSONObject mapInvAccResult = groupKeyResultMap.get(groupKey);
                    // 若不存在结果
                    if (mapInvAccResult == null) {
                        // 新增到汇总集合中
                        groupKeyResults.add(resourcePermInvAccResult);
                        // 加入到结果map中
                        groupKeyResultMap.put(groupKey, resourcePermInvAccResult);
                        // 若存在结果-不加入到汇总列表中
                    } else {
                        // count数量汇总
                        BigDecimal sumQty = mapInvAccResult.getBigDecimal("qty").add(resourcePermInvAccResult.getBigDecimal("qty"));
                        // 基本数量汇总
                        BigDecimal sumBaseQty = mapInvAccResult.getBigDecimal("baseqty").add(resourcePermInvAccResult.getBigDecimal("baseqty"));
                        // 赋值库存余额数量
                        mapInvAccResult.put("qty",sumQty);
                        // 赋值基本数量
                        mapInvAccResult.put("baseqty",sumBaseQty);
                    }
                }
            } else {
                // 声明一个新的结果Map，key-商品物料id，value-结果信息汇总转换对象
                Map<String, JSONObject> groupKeyResultMap = new HashMap<>(resourcePermInvAccResults.size());
                // Here only the item id is the key. The example rows above collapse to one row for
                // item 10 with qty 9, and the resource stock and units of the first row are kept.
                for (JSONObject resourcePermInvAccResult : resourcePermInvAccResults) {
                    // 生成组合键（商品物料id）
                    String groupKey = resourcePermInvAccResult.getString("itemid");
                    // 存储组合键的结果信息
                    JSONObject mapInvAccResult = groupKeyResultMap.get(groupKey);
                    // 若不存在结果
                    if (mapInvAccResult == null) {
                        // 新增到汇总集合中
                        groupKeyResults.add(resourcePermInvAccResult);
                        // 加入到结果map中
                        groupKeyResultMap.put(groupKey, resourcePermInvAccResult);
                        // 若存在结果-不加入到汇总列表中
                    } else {
                        // count数量汇总
                        BigDecimal sumQty = mapInvAccResult.getBigDecimal("qty").add(resourcePermInvAccResult.getBigDecimal("qty"));
                        // 基本数量汇总
                        BigDecimal sumBaseQty = mapInvAccResult.getBigDecimal("baseqty").add(resourcePermInvAccResult.getBigDecimal("baseqty"));
                        // 赋值库存余额数量
                        mapInvAccResult.put("qty",sumQty);
                        // 赋值基本数量
                        mapInvAccResult.put("baseqty",sumBaseQty);
                    }
                }
            }
        } else {
            // With no summary mode, the service's list is displayed as is, one entry row per
            // result.
            groupKeyResults = resourcePermInvAccResults;
        }

        // 获取新增分录行的index集合
        int[] indexes = model.batchCreateNewEntryRow("iteminvlist",groupKeyResults.size());
        // 传入到适当的位置
        for (int index : indexes) {
            // 获取出库存详情对象
            JSONObject groupKeyResult = groupKeyResults.get(index);
            // 物料
            model.setValue("itemid",groupKeyResult.getLong("itemid"),index);
            // 材料
            model.setValue("materialid",groupKeyResult.getLong("materialid"),index);
            // 资源库存
            model.setValue("resourcestockid",groupKeyResult.getLong("resourcestockid"),index);
            // 库存余额数量
            model.setValue("stockqty",groupKeyResult.getBigDecimal("qty"),index);
            // 库存余额单位
            model.setValue("stockunitid",groupKeyResult.getLong("unitid"),index);
            // 基本数量
            model.setValue("baseqty",groupKeyResult.getBigDecimal("baseqty"),index);
            // 基本单位
            model.setValue("baseunitid",groupKeyResult.getLong("baseunitid"),index);
        }
    }
}
