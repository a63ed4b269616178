/*
 * Backs the mobile edit form of a channel inventory report bill: it fills the page from a stored
 * ococic_inventoryreport bill or from defaults, lets the user pick items and adjust row
 * quantities, and writes the page back to the bill on save or on one-step report.
 * afterCreateNewData chooses between initData, when a billid parameter is passed, and initNewData.
 * The page field id (the stored bill's id, or 0 for a new bill) and each row's entryid are the
 * shared state that saveBill and getPageDataToOrmData use to update the existing bill and rows
 * instead of creating new ones. Item selection opens a picker whose result reaches closedCallBack,
 * which adds rows whose itemid change in propertyChanged fills units, owner and keeper; quantity
 * changes are converted between order, base and assist units, and beforeF7Select narrows warehouse
 * and location lookups to the report channel and the row's warehouse.
 */
package kd.occ.ocdma.formplugin.channelinv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.pagemodel.ococic.OcocicInventoryreport;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobBusinessPlugin;

/**
 * 渠道库存上报单移动端编辑界面
 * 
 */
public class InventoryReportMobEdit extends OcbaseFormMobBusinessPlugin implements BeforeF7SelectListener {
    /**
     * Keys of the per-row plus and minus buttons for qty (add, reduce) and assistqty (auxadd,
     * auxreduce); they are registered in registerListener and dispatched in click against the
     * entry's current row.
     */
    private static final String OP_REDUCE = "reduce";
    private static final String OP_ADD = "add";
    private static final String OP_AUXREDUCE = "auxreduce";
    private static final String OP_AUXADD = "auxadd";
    /**
     * Row-level delete and more-info buttons and the header item-select button; MOREINFO_BTN and
     * ITEMSELECT_BTN are also used as close-callback action ids for the forms they open.
     */
    private static final String DELETE_BTN = "delete_btn";
    private static final String MOREINFO_BTN = "moreinfo_btn";
    private static final String ITEMSELECT_BTN = "itemselect_btn";
    // 单据头字段
    private static final String[] PAGEHEADFIELD = new String[] {"billno", "billtypeid", "reportchannelid", "org",
        "reportdate", "billstatus", "remark"};
    // 单据体字段
    private static final String[] ENTRYFIELD = new String[] {"itemid", "materialid", "qty", "assistqty", "unitid",
        "baseunitid", "assistunitid", "baseqty", "warehouseid", "locationid", "stocktypeid", "stockstatusid",
        "keeperid", "keepertype", "ownerid", "ownertype", "auxptyid", "lotnumberid", "productdate", "expiredate",
        "lotnumber"};

    /**
     * Wires every button key to click and the four lookup fields to beforeF7Select, which adds
     * filters for billtypeid, warehouseid and locationid and leaves reportchannelid unfiltered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {OP_ADD, OP_REDUCE, OP_AUXREDUCE, OP_AUXADD, ITEMSELECT_BTN, DELETE_BTN,
            MOREINFO_BTN});
        this.addF7Listener(this, new String[] {"billtypeid", "reportchannelid", "warehouseid", "locationid"});
    }

    /**
     * Runs once when the page data is created; the form's custom parameters decide whether an
     * existing bill is shown or a new one is started.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 传入的单据ID
        Object billIdObj = this.getView().getFormShowParameter().getCustomParam("billid");
        if (StringUtils.isNotNull(billIdObj)) {
            initData(Long.parseLong(billIdObj.toString()));
        } else {
            // With no billid, an optional reportchannelid parameter preselects the channel; when
            // it is absent, 0 is passed, and the default channel is then taken from the user's
            // authorized channels instead of a given id.
            Object reportChannelId =
                this.getView().getFormShowParameter().getCustomParam("reportchannelid");
            initNewData(StringUtils.isNotNull(reportChannelId) ? Long.parseLong(reportChannelId.toString()) : 0L);
        }
    }

    /**
     * Loads a stored bill into the page. The page id is set first so that a later saveBill sees id
     * > 0 and reloads this bill rather than creating a new one.
     */
    private void initData(long billId) {
        this.getModel().setValue("id", billId);
        DynamicObject inventoryReport = BusinessDataServiceHelper.loadSingle(billId, "ococic_inventoryreport");
        // Only the header fields named in PAGEHEADFIELD are copied; fields outside that list stay
        // at their page defaults.
        setData(inventoryReport, this.getModel().getDataEntity(), PAGEHEADFIELD);
        MobExtendHelper.loadMobExtend(this.getModel(), getView().getEntityId(), inventoryReport,
            "ococic_inventoryreport");
        DynamicObjectCollection itemEntryPageData = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection itemEntry =
            inventoryReport.getDynamicObjectCollection("entryentity");
        if (itemEntry != null && !itemEntry.isEmpty()) {
            for (DynamicObject item : itemEntry) {
                DynamicObject itemPageData = itemEntryPageData.addNew();
                // Keeps the stored row id on the page row; getPageDataToOrmData matches page rows
                // to stored rows by this value, so without it every saved row would be added as
                // new.
                itemPageData.set("entryid", item.getLong("id"));
                setData(item, itemPageData, ENTRYFIELD);
                MobExtendHelper.setOrmExtToMobExt(itemPageData, item, getView().getEntityId(),
                    "ococic_inventoryreport");
            }
        }
        // Any bill whose status is not the saved (draft) status is shown read-only; for example,
        // an audited bill opens in view mode and cannot be edited here.
        if (!Status.SAVED.toString().equals(inventoryReport.getString("billstatus"))) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 赋值
     * 
     * @param sourceDynamicObject 来源
     * @param destDynamicObject 目标
     * @param fields 属性字段
     */
    private void setData(DynamicObject sourceDynamicObject, DynamicObject destDynamicObject, String[] fields) {
        // A null or empty field list copies nothing; otherwise each field is copied under the same
        // name from source to destination, overwriting what the destination held.
        if (fields == null || fields.length == 0) {
            return;
        }
        for (String field : fields) {
            destDynamicObject.set(field, sourceDynamicObject.get(field));
        }

    }

    /**
     * 初始化新增的
     * 
     */
    private void initNewData(long reportChannelId) {
        // 生成单号
        String billNo = CodeRuleUtil.readCodeRule("ococic_inventoryreport");
        // 单据号
        this.getModel().setValue("billno", billNo);
        // 单据状态
        this.getModel().setValue("billstatus", Status.SAVED.toString());
        // 单据类型
        this.getModel().setValue("billtypeid", OcocicInventoryreport.BILLTYPE_DEFALUT);
        // 上报日期
        this.getModel().setValue("reportdate", TimeServiceHelper.now());
        // Channel and org are filled last; if no channel matches the filter, both stay empty and
        // item selection is refused until a channel is chosen.
        setDefaultReportChannelAndOrg(reportChannelId);
    }

    /**
     * 默认上报渠道和组织
     * 
     */
    private void setDefaultReportChannelAndOrg(long reportChannelId) {
        // Only id and saleorg are loaded; the org comes from the channel's saleorg_id. When
        // several channels match (for example when id 0 expands to a list of authorized channels),
        // the first returned one becomes the default.
        QFilter filter = getReportChannelFilter(reportChannelId);
        String selectProperties = String.join(",", "id", "saleorg");
        DynamicObject[] reportChannel = BusinessDataServiceHelper.load("ocdbd_channel", selectProperties,
            filter.toArray());
        if (reportChannel != null && reportChannel.length > 0) {
            this.getModel().setValue("reportchannelid", reportChannel[0].getLong("id"));
            this.getModel().setValue("org", reportChannel[0].getLong("saleorg_id"));
        }

    }

    /**
     * Every button acts on the entry's current row, read once before the switch; the item-select
     * case ignores that row index.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (key) {
            case DELETE_BTN:
                // 删除
                this.getModel().deleteEntryRow("entryentity", index);
                break;
            case MOREINFO_BTN:
                // 更多信息
                openMoreInfo(index);
                break;
            case ITEMSELECT_BTN:
                // 编辑的时候先把已经有的商品过滤掉
                // 拿到已选择的商品
                long channelId =
                    (Long)this.getModel().getValue(String.join("_", "reportchannelid", "id"));
                if (channelId == 0) {
                    this.getView().showErrorNotification("请先选择上报渠道");
                    return;
                }
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdbd_itemmobf7");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                DynamicObjectCollection entryentity =
                    this.getModel().getEntryEntity("entryentity");
                // Ids of items already on the page are passed as "selected" and the sellable item
                // ids as "ids" to the ocdbd_itemmobf7 picker, which returns its choice to
                // closedCallBack under the ITEMSELECT_BTN action id.
                List<Long> list = entryentity.stream().map(r -> r.getLong("itemid_id")).collect(Collectors.toList());
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("selected", list);
                // 过滤的商品id
                List<Object> marketItemIds = getMarketItemIds();
                hashMap.put("ids", marketItemIds);
                showParameter.setCustomParams(hashMap);
                CloseCallBack closeCallBack = new CloseCallBack(this, ITEMSELECT_BTN);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            case OP_ADD:
                // Adds one to the row's qty; for example 3 becomes 4.
                BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", index);
                this.getModel().setValue("qty", qty.add(BigDecimal.ONE), index);
                break;
            case OP_REDUCE:
                qty = (BigDecimal)this.getModel().getValue("qty", index);
                // Decreases only while the result stays above zero: qty 2 becomes 1, but qty 1
                // stays 1 because 0 is not greater than 0, and a fractional 0.5 also stays
                // unchanged.
                if (qty.subtract(BigDecimal.ONE).compareTo(BigDecimal.ZERO) > 0) {
                    this.getModel().setValue("qty", qty.subtract(BigDecimal.ONE), index);
                }

                break;
            case OP_AUXADD:
                BigDecimal auxQty = (BigDecimal)this.getModel().getValue("assistqty", index);
                this.getModel().setValue("assistqty", auxQty.add(BigDecimal.ONE), index);
                break;
            case OP_AUXREDUCE:
                auxQty = (BigDecimal)this.getModel().getValue("assistqty", index);
                // Same rule for the assist quantity: an assistqty of 1 or less is left as it is.
                if (auxQty.subtract(BigDecimal.ONE).compareTo(BigDecimal.ZERO) > 0) {
                    this.getModel().setValue("assistqty", auxQty.subtract(BigDecimal.ONE), index);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开更多信息
     */
    private void openMoreInfo(int index) {
        // Opens the ocdma_inventoryrepentry detail form floating over the page, passing the
        // current row's reference ids, dates, quantity, unit and the row index as custom
        // parameters under the MOREINFO_BTN callback id.
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("ocdma_inventoryrepentry");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        HashMap<String, Object> hashMap = new HashMap<>(21);
        // Reference fields are passed as their _id long values, while lotnumber, keepertype,
        // ownertype and qty are passed as the raw field values.
        DynamicObject rowInfo = this.getModel().getEntryRowEntity("entryentity", index);
        hashMap.put("itemid", rowInfo.getLong("itemid_id"));
        hashMap.put("materialid", rowInfo.getLong("materialid_id"));
        hashMap.put("auxptyid", rowInfo.getLong("auxptyid_id"));
        hashMap.put("warehouseid", rowInfo.getLong("warehouseid_id"));
        hashMap.put("locationid", rowInfo.getLong("locationid_id"));
        hashMap.put("lotnumberid", rowInfo.getLong("lotnumberid_id"));
        hashMap.put("lotnumber", rowInfo.get("lotnumber"));
        hashMap.put("stockstatusid", rowInfo.getLong("stockstatusid_id"));
        hashMap.put("stocktypeid", rowInfo.getLong("stocktypeid_id"));
        hashMap.put("keeperid", rowInfo.getLong("keeperid_id"));
        hashMap.put("keepertype", rowInfo.get("keepertype"));
        hashMap.put("ownerid", rowInfo.getLong("ownerid_id"));
        hashMap.put("ownertype", rowInfo.get("ownertype"));
        hashMap.put("productdate", rowInfo.getDate("productdate"));
        hashMap.put("expiredate", rowInfo.getDate("expiredate"));
        hashMap.put("qty", rowInfo.get("qty"));
        hashMap.put("unitid", rowInfo.getLong("unitid_id"));
        hashMap.put("index", index);
        showParameter.setCustomParams(hashMap);
        CloseCallBack closeCallBack = new CloseCallBack(this, MOREINFO_BTN);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles field changes for the header channel and row fields; nothing is recalculated
        // while the inherited triggerChangeEvent flag is false.
        String key = e.getProperty().getName();
        if (!triggerChangeEvent) {
            return;
        }
        triggerChangeEvent = true;
        // The row index is taken from the change event, so row cases act on the row that actually
        // changed rather than the current row.
        int index = getRowIndex(e);
        switch (key) {
            case "reportchannelid":
                // 上报渠道改变所属组织跟着改变
                long reportId = (long)this.getModel().getValue("reportchannelid_id");
                String selectProperties = String.join(",", "id", "saleorg");
                DynamicObject reportChannel =
                    BusinessDataServiceHelper.loadSingle(reportId, "ocdbd_channel", selectProperties);
                if (reportChannel != null) {
                    this.getModel().setValue("org", reportChannel.getLong("saleorg_id"));
                }

                break;
            case "itemid":
                // The new item object supplies the row defaults; when the item is cleared (null)
                // no row field is reset.
                DynamicObject item = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (item != null) {
                    this.getModel().setValue("thumbnail", item.getString("thumbnail"), index);
                    // 商品变更后单位默认商品下单单位
                    this.getModel().setValue("unitid", item.getLong("orderunit_id"), index);
                    // 辅助单位
                    this.getModel().setValue("assistunitid", item.getLong("assistunit_id"), index);
                    // 基本单位
                    this.getModel().setValue("baseunitid", item.getLong("baseunit_id"), index);
                    this.getModel().setValue("materialid", item.getLong("material_id"), index);
                    // Stock status and stock type are set to these fixed record ids for every
                    // newly chosen item.
                    this.getModel().setValue("stockstatusid_id", 1042689155454212096L,
                        index);
                    this.getModel().setValue("stocktypeid_id", 1042808009622820864L, index);
                    // Owner and keeper are both set to the report channel, with ocdbd_channel as
                    // their type, using the header channel at the moment the item is chosen.
                    this.getModel().setValue("ownertype", "ocdbd_channel", index);
                    this.getModel().setValue("ownerid_id",
                        this.getModel().getValue("reportchannelid_id"), index);
                    this.getModel().setValue("keepertype", "ocdbd_channel", index);
                    this.getModel().setValue("keeperid_id",
                        this.getModel().getValue("reportchannelid_id"), index);
                }
                break;
            case "qty":
                // 基本单位转换
                long unitId = (long)this.getModel().getValue("unitid_id", index);
                long baseunitId = (long)this.getModel().getValue("baseunitid_id", index);
                long assistUnitId = (long)this.getModel().getValue("assistunitid_id", index);
                long materielId = (long)this.getModel().getValue("materialid_id", index);
                BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", index);
                if (unitId != 0 && baseunitId != 0 && materielId != 0) {
                    BigDecimal baseQty = UnitConvertHelper.calculateDestQty(qty, materielId, unitId, baseunitId);
                    setValue("baseqty", baseQty, index, false);
                }
                // 辅助单位换转
                if (unitId != 0 && assistUnitId != 0 && materielId != 0) {
                    // For example, with qty 10 in a unit whose conversion to the assist unit is
                    // 1:12 for this material, assistqty becomes whatever calculateDestQty returns
                    // for 10 units, and it is written with false as the last argument of the
                    // inherited setValue.
                    BigDecimal assistQty = UnitConvertHelper.calculateDestQty(qty, materielId, unitId, assistUnitId);
                    setValue("assistqty", assistQty, index, false);
                }
                break;
            case "assistqty":
                // 换算数量
                unitId = (long)this.getModel().getValue("unitid_id", index);
                assistUnitId = (long)this.getModel().getValue("assistunitid_id", index);
                materielId = (long)this.getModel().getValue("materialid_id", index);
                BigDecimal assistQty = (BigDecimal)this.getModel().getValue("assistqty", index);
                // The reverse direction: assistqty is converted back into the row unit and written
                // to qty with true as the last argument, unlike the qty case which writes with
                // false.
                if (unitId != 0 && assistUnitId != 0 && materielId != 0) {
                    BigDecimal qty0 =
                        UnitConvertHelper.calculateDestQty(assistQty, materielId, assistUnitId, unitId);
                    setValue("qty", qty0, index, true);
                }
                break;
            case "warehouseid":
                // A location belongs to a warehouse (beforeF7Select filters locations by the row's
                // warehouse), so changing the warehouse clears the location.
                this.getModel().setValue("locationid", null, index);
                break;
            default:
                break;
        }
        super.propertyChanged(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            // The page data is written into the stored bill through saveBill before the success
            // message; a failed save throws and the message is not shown.
            case "save":
                // 保存单据
                this.saveBill();
                this.getView().showSuccessNotification("保存成功。");
                break;
            case "audit":
                // One-step report runs save, then submit, then audit on the same bill; each stage
                // throws KDBizException with the operation's error messages on failure, so later
                // stages are skipped and the view stays open.
                this.saveBill();
                // Read after saveBill, which has just written the saved primary key into the page
                // id, so a brand-new bill also has a real id here.
                long id = (long)this.getModel().getValue("id");
                // 提交
                OperateOption operateOption = CommonUtils.getMutexOperateOption();
                OperationResult result =
                    OperationServiceHelper.executeOperate("submit",
                        "ococic_inventoryreport", new Long[] {id}, operateOption);
                if (!result.isSuccess()) {
                    throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
                }
                // 审核
                operateOption = CommonUtils.getMutexOperateOption();
                result = OperationServiceHelper.executeOperate("audit",
                    "ococic_inventoryreport", new Long[] {id}, operateOption);
                if (!result.isSuccess()) {
                    throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
                }
                this.getView().showSuccessNotification("一键上报成功。");
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 保存
     */
    private void saveBill() {
        // The page id decides create versus update: greater than 0 reloads the stored bill, and it
        // throws if that bill no longer exists; 0 starts a new bill.
        long id = (long)this.getModel().getValue("id");

        DynamicObject inventoryReport = null;
        if (id > 0) {
            inventoryReport = BusinessDataServiceHelper.loadSingle(id, "ococic_inventoryreport");
            if (inventoryReport == null) {
                throw new KDBizException("当前单据已被删除。");
            }
        } else {
            inventoryReport = BusinessDataServiceHelper.newDynamicObject("ococic_inventoryreport");
            // A new bill takes its status from the page, which initNewData set to the saved
            // status.
            inventoryReport.set("billstatus", this.getModel().getValue("billstatus"));
        }
        getPageDataToOrmData(inventoryReport);
        OperateOption operateOption = CommonUtils.getMutexOperateOption();
        // Saved through the save operation with a mutex option, so the bill's own save rules and
        // validation run; any failure is raised with the collected error text.
        OperationResult result = OperationServiceHelper.executeOperate("save",
            "ococic_inventoryreport", new DynamicObject[] {inventoryReport}, operateOption);
        if (!result.isSuccess()) {
            throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
        }
        // 马上保存成功之后需要将ID给页面
        this.getModel().setValue("id", result.getSuccessPkIds().get(0));
    }

    /**
     * 从页面获取数据到单据ORM数据
     * 
     * @param inventoryReport orm数据
     */
    private void getPageDataToOrmData(DynamicObject inventoryReport) {
        // 单据头
        // 单据号
        inventoryReport.set("billno", this.getModel().getValue("billno"));
        // 上报渠道
        inventoryReport.set("reportchannelid_id", this.getModel().getValue("reportchannelid_id"));
        // 组织
        inventoryReport.set("org_id", this.getModel().getValue("org_id"));
        // 单据类型
        inventoryReport.set("billtypeid_id", this.getModel().getValue("billtypeid_id"));
        // 上报日期
        inventoryReport.set("reportdate", this.getModel().getValue("reportdate"));
        // 备注
        inventoryReport.set("remark", this.getModel().getValue("remark"));
        // Copies the page header and rows onto the loaded bill object without saving it; the
        // caller saves the result.
        DynamicObjectCollection itemEntryPageData = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection itemEntry =
            inventoryReport.getDynamicObjectCollection("entryentity");
        // Extension fields of the header are copied from the page data entity into the bill before
        // the rows are processed.
        MobExtendHelper.setMobExtToOrmExt(this.getModel().getDataEntity(), inventoryReport, getView().getEntityId(),
            "ococic_inventoryreport");
        if (itemEntryPageData != null) {
            // 移除不用的分录行
            List<Long> ormEntryIds = itemEntry.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // A row id map for lookups; for a duplicate id the first row is kept.
            Map<Long, DynamicObject> ormEntryMap =
                itemEntry.stream().collect(Collectors.toMap(k -> k.getLong("id"), Function.identity(), (r1, r2) -> r1));
            for (DynamicObject itemPageData : itemEntryPageData) {
                // A page row with entryid 0 was added on the page after loading and gets a new
                // stored row; a non-zero entryid updates the stored row with that id.
                long entryid = itemPageData.getLong("entryid");
                DynamicObject item = null;
                if (entryid != 0) {
                    item = ormEntryMap.get(entryid);
                    // Removes the id by value (the long is boxed to Long), not by position in the
                    // list.
                    ormEntryIds.remove(entryid);
                } else {
                    item = itemEntry.addNew();
                }
                // The page rows supply the full set of row fields written on save, including the
                // _id reference values, which is broader than the ENTRYFIELD list used when
                // loading.
                item.set("itemid_id", itemPageData.getLong("itemid_id"));
                item.set("auxptyid_id", itemPageData.getLong("auxptyid_id"));
                item.set("materialid_id", itemPageData.getLong("materialid_id"));
                item.set("unitid_id", itemPageData.getLong("unitid_id"));
                item.set("assistunitid_id", itemPageData.getLong("assistunitid_id"));
                item.set("baseunitid_id", itemPageData.getLong("baseunitid_id"));
                item.set("qty", itemPageData.get("qty"));
                item.set("assistqty", itemPageData.get("assistqty"));
                item.set("baseqty", itemPageData.get("baseqty"));
                item.set("warehouseid_id",
                    itemPageData.getLong("warehouseid_id"));
                item.set("locationid_id",
                    itemPageData.getLong("locationid_id"));
                item.set("stockstatusid_id", itemPageData.getLong("stockstatusid_id"));
                item.set("stocktypeid_id", itemPageData.getLong("stocktypeid_id"));
                item.set("ownertype", itemPageData.get("ownertype"));
                item.set("ownerid_id", itemPageData.getLong("ownerid_id"));
                item.set("keepertype", itemPageData.get("keepertype"));
                item.set("keeperid_id", itemPageData.getLong("keeperid_id"));
                item.set("productdate", itemPageData.get("productdate"));
                item.set("expiredate", itemPageData.get("expiredate"));
                item.set("lotnumberid_id", itemPageData.getLong("lotnumberid_id"));
                item.set("lotnumber", itemPageData.get("lotnumber"));
                // Row extension fields are copied per row, after the fixed fields.
                MobExtendHelper.setMobExtToOrmExt(itemPageData, item, getView().getEntityId(),
                    "ococic_inventoryreport");
            }
            // Stored rows whose ids were not matched by any page row are dropped, so rows deleted
            // on the page are deleted from the bill; with an empty page all stored rows go.
            itemEntry.removeIf(r -> ormEntryIds.contains(r.getLong("id")));
        }
        // Runs after every id field has been set, so the references loaded for the bill match the
        // final header and row values before saveBill saves it.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[] {inventoryReport},
            inventoryReport.getDataEntityType());
    }

    /***
     * 获取可售的商品ids
     * 
     */
    private List<Object> getMarketItemIds() {
        // Both ids come from the header; they feed the sellable-item filter for the picker, and a
        // null filter list gives an empty id list.
        long saleOrgId = (long)this.getModel().getValue(String.join("_", "org", "id"));
        long channelId =
            (long)this.getModel().getValue(String.join("_", "reportchannelid", "id"));
        List<QFilter> filters = ItemNSaleControlUtil.getItemFilterNosr(saleOrgId, channelId, null, null);
        if (filters == null) {
            return new ArrayList<>();
        }
        // Returns at most 99999 ocdbd_iteminfo primary keys matching the filters, with no ordering
        // given.
        return QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo", filters.toArray(new QFilter[filters.size()]), null,
            99999);
    }

    /**
     * Handles only the item picker's return; any other action id is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        switch (key) {
            case ITEMSELECT_BTN:
                // The picker returns an array of item ids; an empty or null return (for example a
                // cancelled picker) adds no rows.
                Object[] selectIds = (Object[])evt.getReturnData();
                if (selectIds == null || selectIds.length == 0) {
                    return;
                }
                // 上报渠道的默认仓库
                long channelId = (long)this.getModel().getValue("reportchannelid_id");
                // All new rows share the report channel's default warehouse and that warehouse's
                // default location, looked up once for the batch.
                long defaultStockId = ChannelHelper.getChannelDefaultStockId(channelId);
                // 库位
                long defaultLocationId = ChannelHelper.getDefaultLocationId(defaultStockId);
                // 批量创建
                int[] rows =
                    this.getModel().batchCreateNewEntryRow("entryentity", selectIds.length);
                int i = 0;
                for (Object itemId : selectIds) {
                    // The flag is set before each row so the itemid change below reaches
                    // propertyChanged, which fills units, stock status, owner and keeper for that
                    // row.
                    triggerChangeEvent = true;
                    setValue("itemid", itemId, rows[i]);
                    // Quantities start at zero after the item defaults are applied; the reduce
                    // buttons cannot lower a zero quantity.
                    setValue("qty", BigDecimal.ZERO, rows[i]);
                    setValue("assistqty", BigDecimal.ZERO, rows[i]);
                    setValue("baseqty", BigDecimal.ZERO, rows[i]);
                    setValue("warehouseid", defaultStockId, rows[i]);
                    setValue("locationid", defaultLocationId, rows[i]);
                    i++;
                }
                break;
            default:
                break;
        }

    }

    /**
     * F7选择前添加过滤条件
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Adds lookup filters per field; rowIndex is only used for the location lookup, which
        // depends on the row's warehouse.
        String key = evt.getProperty().getName();
        int rowIndex = evt.getRow();
        switch (key) {
            case "billtypeid":
                // Bill types are limited to ones in a usable status and registered for
                // ococic_inventoryreport.
                QFilter filter = F7Utils.getCommonStatusFilter();
                filter.and("billformid", "=", "ococic_inventoryreport");
                // 查询可用单据类型Id
                List<Object> returnBillTypeIdList =
                    QueryServiceHelper.queryPrimaryKeys("bos_billtype", filter.toArray(), "", -1);
                if (CollectionUtils.isEmpty(returnBillTypeIdList)) {
                    // When no bill type qualifies, the filter from F7Utils.getEveFalseFilter is
                    // added instead of an id in-list built from an empty list.
                    F7Utils.addF7Filter(evt, F7Utils.getEveFalseFilter());
                    break;
                }
                F7Utils.addF7Filter(evt, new QFilter("id", "in", returnBillTypeIdList));
                break;
            case "warehouseid":
                // Warehouses are limited to those whose owner channel is the bill's report
                // channel.
                F7Utils.addF7Filter(evt, new QFilter("ownerchannelid", "=",
                    DynamicObjectUtils.getPkValue(getF7Value("reportchannelid"))));
                break;
            case "locationid":
                // Locations are limited to the warehouse chosen on the same row.
                F7Utils.addF7Filter(evt, new QFilter("warehouseid", "=",
                    DynamicObjectUtils.getPkValue(getF7Value("warehouseid", rowIndex))));
                break;
            case "reportchannelid":
            default:
                break;
        }

    }

    /**
     * 获取上报渠道过滤器
     * 
     */
    private QFilter getReportChannelFilter(long reportChannelId) {
        // 渠道功能
        QFilter filter =
            new QFilter("channelfunctions.fbasedataid.id", "=", SystemPresetChannelFuction.STORAGE.toLong());
        // Channels must have the storage channel function, inventory control mode "B", be enabled
        // and audited.
        filter.and(new QFilter("invcontrolmode", "=", "B"));
        filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        filter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        // With no given channel (0), the candidates are the ids returned by
        // CUserHelper.getAuthorizedChannelIdList; otherwise only the given channel id, still
        // subject to the conditions above, can match.
        if (reportChannelId == 0) {
            filter.and(new QFilter("id", "in", CUserHelper.getAuthorizedChannelIdList()));
        } else {
            filter.and(new QFilter("id", "=", reportChannelId));
        }
        return filter;
    }

}
