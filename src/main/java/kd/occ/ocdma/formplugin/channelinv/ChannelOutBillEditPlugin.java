/*
 * Drives the mobile edit form for a channel out-stock bill (ococic_channeloutbill) from opening
 * through saving, submitting and auditing. On open it either pushes a new bill from a sale order
 * through a conversion rule and caches it, loads a stored bill into the form, or fills header
 * defaults for a blank one. Entry rows are filled from an item picker, a serial number picker, a
 * "more" popup and QR scans, and item, quantity and serial changes fill the dependent row fields.
 * Each row keeps a JSON map of serial number to serial id in "mulserialnumber", and the header
 * field "viewserialnumber" shows that map's keys for the current row. After the platform save or
 * outstock operation succeeds, the stored bill is rebuilt from the page and saved, and outstock
 * then submits and audits it.
 */
package kd.occ.ocdma.formplugin.channelinv;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.returnorder.ReturnOrderBusinessHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.SnStatusEnum;
import kd.occ.ocbase.common.helper.CSerialHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * 二开客户端页面插件，实现移动端的读UI事件。 开发者可以在各个事件方法中写自己的业务逻辑，系统会自动调用页面插件基类相应的事件方法。 二开页面插件需要继承
 * OcbaseFormMobPlugin。
 *
 */
public class ChannelOutBillEditPlugin extends OcbaseFormMobPlugin
    implements BeforeF7SelectListener, RowClickEventListener {

    private static final Log log = LogFactory.getLog(ChannelOutBillEditPlugin.class);

    /**
     * 商品选择
     */
    private static final String btnselectitem = "btnselectitem";

    /**
     * 序列号选择
     */
    private static final String btnselectsn = "btnselectsn";

    /**
     * 扫码
     */
    private static final String op_scanqrcode = "scanqrcode";

    /**
     * 加数量
     */
    private static final String op_add = "add";

    /**
     * 减数量
     */
    private static final String op_reduce = "reduce";

    /**
     * 保存
     */
    private static final String op_save = "save";

    /**
     * 提交出库
     */
    private static final String op_outstock = "outstock";

    /**
     * 更多
     */
    private static final String btnmore = "btnmore";

    /** 是否微信环境 **/
    private static final String ISWX = "iswx";

    /**
     * 注册事件。 registerListener(EventObject evt) 方法，子类在注册事件监听时，一定要先调用父类的方法。
     */
    @Override
    public void registerListener(EventObject e) {
        // The base class registers its own listeners first. Listeners added below are layered on
        // top of those.
        super.registerListener(e);

        // In view mode the buttons get no click listener, so add, reduce, pickers, save and
        // outstock do nothing. Row clicks and F7 filtering are registered in every mode, since
        // viewing a row still refreshes its serial display.
        if (!this.isView()) {
            this.addClickListeners(
                new String[] {btnselectitem, btnselectsn, op_add, op_reduce, op_save, op_outstock, btnmore});
        }

        this.addRowClickListener(this, new String[] {"billentry"});
        this.addF7Listener(this, new String[] {"outchannelid", "warehouse", "orderchannelid", "saleorg", "itemid"});
    }

    /**
     * 新增或复制时触发
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 缓存页面状态
        this.getPageCache().put("operationStatus",
            this.getView().getFormShowParameter().getStatus().toString());

        // The sale order id arrives as a string custom parameter. Long.parseLong throws
        // NumberFormatException when it is not numeric, which stops the form from opening.
        String orderId = (String)getView().getFormShowParameter().getCustomParam("orderid");

        if (StringUtils.isNotBlank(orderId)) {
            // The pushed bill is not saved here. It is serialized into the page cache under its
            // entity name plus the page id, which is the key getCacheBill reads back. savePushBill
            // later edits and saves that cached object rather than building a new bill.
            DynamicObject outBill = pushOutStock(Long.parseLong(orderId));

            getPageCache().putBigObject(
                outBill.getDataEntityType().getName() + getView().getPageId(),
                DynamicObjectSerializeUtil.serialize(new DynamicObject[] {outBill},
                    outBill.getDynamicObjectType()));

            // Marking the form as pushed makes the first save go through savePushBill while the
            // model id is still 0.
            this.viewOrder(outBill);

            setValue("ispush", Boolean.TRUE);
        } else if (isView() || isEdit()) {
            // For view and edit, the stored bill id is written into the model id. afterDoOperation
            // and submitBill then see a non-zero id and route saving to saveBill, which reloads
            // and overwrites this bill.
            Object billid = this.getParameter("billid");

            this.getModel().setValue("id", billid);

            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billid,
                "ococic_channeloutbill");

            this.viewOrder(bill);
        } else if (isAddNew()) {
            // A new bill has no source, so only header defaults are set and the entry stays empty
            // until rows are added.
            this.initNewBillHead();
        }

        // "orderchannelid" is made required only for one specific bill type id and optional for
        // every other. propertyChanged repeats the same check when the bill type changes, so both
        // places must stay in step.
        DynamicObject billtype = (DynamicObject)this.getModel().getValue("billtypeid");
        long billtypeid = DynamicObjectUtils.getPkValue(billtype);
        if (billtypeid == 1028196345158206464L) {
            this.setMustInput("orderchannelid", true);
        } else {
            this.setMustInput("orderchannelid", false);
        }

        // When the user agent is a WeChat browser, "iswx" is set on the form. customEvent handles
        // the "wxscanqrcode" scan event from that environment separately from the native app scan.
        boolean isWx = CommonUtils.isFromWeixin(RequestContext.get().getUserAgent());
        if (isWx) {
            setValue(ISWX, true);
        }
    }

    /**
     * Copies a stored or pushed bill into the mobile model. The stored entry field names differ
     * from the form names (materielid to materialid, quantity to qty, stockid to warehouse,
     * stockaddrid to locationid and others). saveBill applies the reverse mapping, so a field
     * added here usually needs its counterpart there.
     */
    private void viewOrder(DynamicObject bill) {

        this.setValue("billno", bill.get("billno"));
        this.setValue("billtypeid", bill.get("billtypeid"));
        this.setValue("outchannelid", bill.get("outchannelid"));
        this.setValue("orderchannelid", bill.get("orderchannelid"));
        this.setValue("org", bill.get("org"));
        this.setValue("saleorg", bill.get("saleorg"));
        this.setValue("currencyid", bill.get("currencyid"));
        this.setValue("billstatus", bill.get("billstatus"));

        // Extension fields of the header are loaded before the entries. They are loaded even when
        // the bill has no entries, because the empty-entry return comes after this.
        MobExtendHelper.loadMobExtend(this.getModel(), this.getView().getEntityId(), bill,
            "ococic_channeloutbill");

        // The map's keys are mobile form field names and its values are stored bill field names.
        // The entry loop uses it to copy extension columns row by row.
        Map<String, String> extColsMap =
            MobExtendHelper.getExtColsMap(this.getView().getEntityId(), "ococic_channeloutbill");

        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");

        if (CollectionUtils.isEmpty(billEntry)) {
            return;
        }

        // Rows are created in one batch. rowIndexes[i] is the form row that receives stored entry
        // i, so stored order is preserved.
        int[] rowIndexes = this.getModel().batchCreateNewEntryRow("billentry", billEntry.size());

        DynamicObjectCollection pageItemData = this.getModel().getEntryEntity("billentry");

        for (int i = 0; i < billEntry.size(); i++) {

            DynamicObject entry = billEntry.get(i);

            int rowIndex = rowIndexes[i];

            this.setValue("itemid", entry.get("itemid"), rowIndex);
            this.setValue("materialid", entry.get("materielid"), rowIndex);
            this.setValue("qty", entry.getBigDecimal("quantity"), rowIndex);
            this.setValue("unitid", entry.get("unitid"), rowIndex);
            this.setValue("baseqty", entry.getBigDecimal("basequantity"), rowIndex);
            this.setValue("baseunitid", entry.get("baseunitid"), rowIndex);
            this.setValue("serialqty", entry.getBigDecimal("snquantity"), rowIndex);
            this.setValue("serialunit", entry.get("snunit"), rowIndex);
            this.setValue("auxptyid", entry.get("auxptyid"), rowIndex);
            this.setValue("assistunitid", entry.get("auxptyunitid"), rowIndex);
            this.setValue("warehouse", entry.get("stockid"), rowIndex);
            this.setValue("locationid", entry.get("stockaddrid"), rowIndex);
            this.setValue("stockstatus", entry.get("stockstatusid"), rowIndex);
            this.setValue("stocktype", entry.get("stocktypeid"), rowIndex);
            this.setValue("ownerid", entry.get("ownerid"), rowIndex);
            this.setValue("ownertype", entry.get("ownertype"), rowIndex);
            this.setValue("keeperid", entry.get("keeperid"), rowIndex);
            this.setValue("keepertype", entry.get("keepertype"), rowIndex);
            this.setValue("lotnumber", entry.get("lotnumber"), rowIndex);
            this.setValue("lotnumberid", entry.get("lotid"), rowIndex);
            this.setValue("producedate", entry.get("productdate"), rowIndex);
            this.setValue("expirydate", entry.get("expiredate"), rowIndex);
            this.setValue("projectid", entry.get("projectid"), rowIndex);

            // The thumbnail is not stored on the bill. It is read from the item referenced by the
            // row's itemid, which must therefore be set before this lookup.
            DynamicObject itemDynObj = this.getEntryF7Value("billentry", "itemid", rowIndex);
            if (itemDynObj != null) {
                this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex);
            }

            this.setValue("srcbillentity", entry.get("srcbillentity"), rowIndex);
            this.setValue("srcbillnumber", entry.get("srcbillnumber"), rowIndex);
            this.setValue("srcbillentryseq", entry.get("srcbillentryseq"), rowIndex);
            this.setValue("srcbillentryid", entry.get("srcbillentryid"), rowIndex);
            this.setValue("srcbillid", entry.get("srcbillid"), rowIndex);
            this.setValue("mainbillentity", entry.get("mainbillentity"), rowIndex);
            this.setValue("mainbillnumber", entry.get("mainbillnumber"), rowIndex);
            this.setValue("mainbillentryseq", entry.get("mainbillentryseq"), rowIndex);
            this.setValue("mainbillid", entry.get("mainbillid"), rowIndex);
            this.setValue("mainbillentryid", entry.get("mainbillentryid"), rowIndex);
            this.setValue("priceandtax", entry.get("priceandtax"), rowIndex);
            this.setValue("taxrate", entry.get("taxrate"), rowIndex);
            this.setValue("price", entry.get("price"), rowIndex);
            this.setValue("discountrate", entry.get("discountrate"), rowIndex);
            this.setValue("discounttype", entry.get("discounttype"), rowIndex);
            this.setValue("discountamount", entry.get("discountamount"), rowIndex);
            this.setValue("amountandtax", entry.get("amountandtax"), rowIndex);
            this.setValue("joinqty", entry.get("joinqty"), rowIndex);
            this.setValue("joinbaseqty", entry.get("joinbaseqty"), rowIndex);
            this.setValue("joinassistqty", entry.get("joinassistqty"), rowIndex);
            this.setValue("sendqty", entry.get("sendqty"), rowIndex);
            
            // An extension column is copied only when the form row has the mobile field and the
            // stored entry has the mapped field. The first form row's properties stand for every
            // row, which holds because all rows share one entry type and at least one row exists
            // at this point.
            for (Map.Entry<String, String> extCols : extColsMap.entrySet()) {
                if (pageItemData.get(0).containsProperty(extCols.getKey())
                    && entry.containsProperty(extCols.getValue())) {
                    this.setValue(extCols.getKey(), entry.get(extCols.getValue()), rowIndex);
                }
            }

            // Stored serial sub-rows become one JSON map from serial number to serial id. For
            // example, sub-rows S1 (id 11) and S2 (id 12) give {"S1":11,"S2":12}. The first
            // sub-row also fills the row's single serialnumber and serialid. A repeated serial
            // number keeps only the id of its last sub-row.
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("chnloutbill_sn");
            if (!CollectionUtils.isEmpty(subEntryEntity)) {
                JSONObject snJson = new JSONObject();
                boolean isFirstRow = true;
                for (DynamicObject subEntry : subEntryEntity) {
                    String serialnumber = subEntry.getString("serialnumber");
                    Object serialid = subEntry.get("serialid_id");
                    snJson.put(serialnumber, serialid);
                    if (isFirstRow) {
                        this.setValue("serialnumber", serialnumber, rowIndex);
                        this.setValue("serialid", serialid, rowIndex);
                        isFirstRow = false;
                    }
                }
                this.setValue("mulserialnumber", snJson, rowIndex);

                // The display is refreshed for every row that has serials, so after loading it
                // shows the serials of the last such row.
                viewIndexSerialNumber(rowIndex);
            }
        }
    }

    /**
     * Selects every sub-entry row of every item row of the sale order for the push. Row keys run
     * on across item rows: two item rows with 2 and 1 sub-entries give row keys 0, 1 and 2. Item
     * rows without sub-entries add nothing, and an order with no sub-entries produces an empty
     * selection.
     */
    private DynamicObject pushOutStock(long orderId) {

        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(orderId, "ocbsoc_saleorder");

        DynamicObjectCollection itemEntry = saleOrder.getDynamicObjectCollection("itementry");

        int row = 0;

        List<ListSelectedRow> needPushRowList = new ArrayList<>();

        if (itemEntry != null && !itemEntry.isEmpty()) {
            for (DynamicObject item : itemEntry) {
                DynamicObjectCollection subEntryEntity = item.getDynamicObjectCollection("subentryentity");
                if (subEntryEntity == null || subEntryEntity.isEmpty()) {
                    continue;
                }

                for (DynamicObject subEntry : subEntryEntity) {
                    ListSelectedRow srcBill = new ListSelectedRow(saleOrder.getPkValue());
                    srcBill.setRowKey(row);
                    srcBill.setEntryEntityKey("itementry");
                    srcBill.setEntryPrimaryKeyValue(item.getPkValue());
                    srcBill.setSubEntryEntityKey("subentryentity");
                    srcBill.setSubEntryPrimaryKeyValue(subEntry.getPkValue());

                    needPushRowList.add(srcBill);
                    row++;
                }
            }
        }

        return this.pushChannelOutBill(needPushRowList);
    }

    /**
     * Pushes the selected sale order rows to a channel out-stock bill using a fixed conversion
     * rule id, without a permission check. A conversion report is built so failure messages can be
     * collected.
     */
    public DynamicObject pushChannelOutBill(List<ListSelectedRow> selectedRows) {
        // 下推
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("ocbsoc_saleorder");
        pushArgs.setTargetEntityNumber("ococic_channeloutbill");
        pushArgs.setHasRight(false);
        pushArgs.setAppId("");
        pushArgs.setDefOrgId(0L);
        pushArgs.setRuleId("1139076397340563456");
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);

        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // On failure, the overall message and every failed source bill's message are joined after
        // a fixed prefix and thrown as KDBizException. Called from afterCreateNewData, this aborts
        // the form's initialization.
        if (!pushResult.isSuccess()) {
            StringBuilder billMessage = new StringBuilder("下推失败:");
            billMessage.append(pushResult.getMessage());
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    billMessage.append(billReport.getFailMessage());
                }
            }
            throw new KDBizException(billMessage.toString());
        }

        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("ococic_channeloutbill");

        // Target bills are loaded with their referenced base data filled in by
        // BusinessDataReader.loadRefence. Without this, referenced fields such as item or unit
        // would not be available when viewOrder copies them.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);

        DynamicObject target = null;

        // Only the first generated bill is used. When the push produced no target bill, null is
        // returned.
        if (targetBillObjs != null && !targetBillObjs.isEmpty()) {
            target = targetBillObjs.get(0);
        }

        return target;
    }

    /**
     * 渠道授权的销售组织ID
     */
    private long getChannelAuthorizeSaleOrgId(Long channelId) {
        // Looks up one enabled channel authorization whose order channel is the given channel and
        // returns its sale org id. It returns 0 when no row matches.
        long channelSaleOrgId = 0L;
        QFilter channelFilter = new QFilter("orderchannel", "=", channelId);
        channelFilter.and("enable", "=", "1");
        DynamicObject channelSaleOrg = QueryServiceHelper.queryOne("ocdbd_channel_authorize", "name,saleorg", channelFilter.toArray());
        if (channelSaleOrg != null) {
            channelSaleOrgId = channelSaleOrg.getLong("saleorg");
        }
        return channelSaleOrgId;
    }

    @Override
    public void entryRowClick(RowClickEvent e) {

        // Clicking a row shows that row's serial numbers in the header display field.
        int rowIndex = e.getRow();

        viewIndexSerialNumber(rowIndex);

    }

    /**
     * 删除分录事件。 若业务需求需要在删除分录后去更新页面展示时，可以处理该事件。 插件需参考 entryRowClick(RowClickEvent evt)中的实现实现分录行焦点改变行为。
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // After a row is deleted, the display is rebuilt for whichever row is now current. When
        // the entry is empty the index is negative and viewIndexSerialNumber writes an empty
        // string.
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "billentry":
                int rowIndex = this.getCurrentRowIndex("billentry");
                viewIndexSerialNumber(rowIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        // The base class handles the click first. The key of the clicked control then picks the
        // action below.
        super.click(evt);

        // 通过 EventObject 类中的 source 可判断事件的来源。
        Control control = (Control)evt.getSource();

        String key = control.getKey();
        // The current row index is taken once for the add and reduce buttons. The picker branches
        // read it again through getCurrentRowIndex.
        int index = this.getModel().getEntryCurrentRowIndex("billentry");

        switch (key) {
            case op_add:
                addQty(index);
                break;
            case op_reduce:
                reduceQty(index);
                break;
            case btnselectitem: {
                // 商品选择
                MobileFormShowParameter showParameter = new MobileFormShowParameter();

                // Opens the item picker as a floating form. "selected" carries the item ids
                // already on the rows and "ids" carries the items the org and channels may sell.
                // The chosen ids come back in closedCallBack under the btnselectitem action id.
                showParameter.setFormId("ocdbd_itemmobf7");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);

                Map<String, Object> hashMap = new HashMap<>(2);
                // 已选中的商品id
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("billentry");
                List<Long> list =
                    entryentity.stream().map(r -> r.getLong("itemid_id")).collect(Collectors.toList());
                hashMap.put("selected", list);

                // 获取可选商品ids
                List<Object> marketItemIds = this.getMarketItemIds();
                hashMap.put("ids", marketItemIds);
                showParameter.setCustomParams(hashMap);

                // 设置页面关闭回调
                CloseCallBack closeCallBack = new CloseCallBack(this, btnselectitem);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            }
            case btnselectsn: {
                // 序列号选择
                MobileFormShowParameter showParameter = new MobileFormShowParameter();

                // Opens the serial picker for the current row. It passes the row's item, unit,
                // quantity and existing serial map plus the out channel. The returned JSON map is
                // applied in closedCallBack under btnselectsn.
                showParameter.setFormId("ocdma_channeloutbill_sn");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);

                Map<String, Object> hashMap = new HashMap<>(5);

                int currentRowIndex = this.getCurrentRowIndex("billentry");

                // getRowInfo is called without checking for a current row. The row's itemid and
                // unitid are read through their "_id" properties.
                DynamicObject rowEntry = this.getRowInfo("billentry", currentRowIndex);

                hashMap.put("itemid", rowEntry.getLong("itemid_id"));
                hashMap.put("unitid", rowEntry.getLong("unitid_id"));

                DynamicObject outchannel = (DynamicObject)getValue("outchannelid");
                hashMap.put("outchannelid", DynamicObjectUtils.getPkValue(outchannel));
                hashMap.put("qty", rowEntry.getBigDecimal("qty"));
                hashMap.put("mulserialnumber", rowEntry.get("mulserialnumber"));
                hashMap.put("thumbnail", rowEntry.get("thumbnail"));
                showParameter.setCustomParams(hashMap);

                // 设置页面关闭回调
                CloseCallBack closeCallBack = new CloseCallBack(this, btnselectsn);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            }
            case btnmore: {
                // 更多
                MobileFormShowParameter showParameter = new MobileFormShowParameter();

                // Opens the "more" form with the current row's stock dimensions: warehouse,
                // location, lot, dates, stock type and status, owner, keeper and project.
                // Reference fields are passed by their "_id" values, and the edited values are
                // written back in closedCallBack under btnmore.
                showParameter.setFormId("ocdma_channeloutbill_more");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);

                Map<String, Object> hashMap = new HashMap<>(21);
                int currentRowIndex = this.getCurrentRowIndex("billentry");

                DynamicObject rowEntry = this.getRowInfo("billentry", currentRowIndex);
                DynamicObject outchannel = (DynamicObject)getValue("outchannelid");
                hashMap.put("outchannelid", DynamicObjectUtils.getPkValue(outchannel));
                hashMap.put("itemid", rowEntry.getLong("itemid_id"));
                hashMap.put("materialid", rowEntry.getLong("materialid_id"));
                hashMap.put("unitid", rowEntry.getLong("unitid_id"));
                hashMap.put("qty", rowEntry.getBigDecimal("qty"));
                hashMap.put("thumbnail", rowEntry.get("thumbnail"));
                hashMap.put("auxptyid", rowEntry.get("auxptyid_id"));
                hashMap.put("warehouse", rowEntry.get("warehouse_id"));
                hashMap.put("locationid", rowEntry.get("locationid_id"));
                hashMap.put("lotnumber", rowEntry.get("lotnumber"));
                hashMap.put("lotnumberid", rowEntry.get("lotnumberid_id"));
                hashMap.put("producedate", rowEntry.get("producedate"));
                hashMap.put("expirydate", rowEntry.get("expirydate"));
                hashMap.put("stocktype", rowEntry.get("stocktype_id"));
                hashMap.put("stockstatus", rowEntry.get("stockstatus_id"));
                hashMap.put("ownertype", rowEntry.get("ownertype"));
                hashMap.put("ownerid", rowEntry.get("ownerid_id"));
                hashMap.put("keepertype", rowEntry.get("keepertype"));
                hashMap.put("keeperid", rowEntry.get("keeperid_id"));
                hashMap.put("projectid", rowEntry.get("projectid_id"));
                hashMap.put("id", rowEntry.get("id"));
                showParameter.setCustomParams(hashMap);

                // 设置页面关闭回调
                CloseCallBack closeCallBack = new CloseCallBack(this, btnmore);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            }
            default:
                break;
        }
    }

    /**
     * F7过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Restricts F7 lookups by field. Out channels use a fixed set of status and authorization
        // conditions. Warehouses are limited to those owned by the chosen out channel, and order
        // channels to those authorized for it. Sale orgs are passed as a "range" custom parameter
        // instead of a filter, and itemid gets no filter here.
        String key = e.getProperty().getName();
        switch (key) {
            case "outchannelid":
                F7Utils.addF7Filter(e, getOutChannelFilters());
                break;
            case "warehouse":
                // When no out channel is chosen the id list is empty, so the warehouse filter is
                // an "id in" over an empty list.
                List<Long> warehouseIds = this.getIdsFromOcocicWareHouse();
                QFilter filter = new QFilter("id", "in", warehouseIds);
                F7Utils.addF7Filter(e, filter);
                break;
            case "orderchannelid":
                F7Utils.addF7Filter(e, getOrderChannelFilters());
                break;
            case "saleorg":
                // The sale org lookup is cancelled with a message until an out channel is chosen.
                // getSaleOrgsFromOcdbdChannelAuthorize would otherwise throw on the missing
                // channel.
                DynamicObject outChannel = (DynamicObject)this.getModel().getValue("outchannelid");
                if(null == outChannel){
                    this.getView().showMessage("请先选择出库渠道。");
                    e.setCancel(true);
                } else{
                    Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();
                    customParams.put("range", this.getSaleOrgsFromOcdbdChannelAuthorize());
                }
                break;
        }
    }

    /**
     * 过滤 要货渠道只显示出库渠道授权的要货渠道
     */
    private List<QFilter> getOrderChannelFilters() {
        // Shows a message and returns null when no out channel is chosen. Otherwise it keeps only
        // order channels that have an enabled authorization whose sale channel is the chosen out
        // channel.
        DynamicObject outChannel = (DynamicObject)this.getModel().getValue("outchannelid");

        if (null == outChannel) {
            this.getView().showMessage("请先选择出库渠道。");
            return null;
        }
        Long outChannelId = (Long)outChannel.getPkValue();
        List<QFilter> qFilters = new ArrayList<>();
        // 要货渠道
        DynamicObject[] relations =
            BusinessDataServiceHelper.load("ocdbd_channel_authorize", "orderchannel",
                new QFilter[] {new QFilter("salechannel", "=", outChannelId)
                    .and(new QFilter("enable", "=", Boolean.TRUE))});

        List<Long> ids = new ArrayList<>(16);

        for (DynamicObject relation : relations) {
            // Each authorization row contributes the primary key of its order channel. An order
            // channel authorized by several rows appears in the list more than once.
            ids.add((Long)relation.getDynamicObject("orderchannel").getPkValue());
        }
        qFilters.add(new QFilter("id", "in", ids));
        return qFilters;
    }

    /**
     * 值改变
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Changes are ignored while triggerChangeEvent is false. The item, qty and serial handlers
        // below set it back to true when they finish.
        if (!triggerChangeEvent) {
            return;
        }

        String key = e.getProperty().getName();
        // 当前触发事件的行索引
        int rowIndex = this.getRowIndex(e);

        // The row index comes from the event, so entry handlers act on the row that changed, not
        // necessarily the focused one.
        switch (key) {
            case "itemid":
                itemidValueChanged(rowIndex);
                break;
            case "qty":
                qtyValueChanged(rowIndex);
                break;
            case "serialid":
                serialidValueChanged(rowIndex);
                break;
            case "billtypeid":
                DynamicObject billtype = (DynamicObject)this.getModel().getValue("billtypeid");
                long billtypeid = DynamicObjectUtils.getPkValue(billtype);
                if (billtypeid == 1028196345158206464L) {
                    this.setMustInput("orderchannelid", true);
                } else {
                    this.setMustInput("orderchannelid", false);
                }
                break;
            case "outchannelid":
                channelValueChanged(key);
                break;
            case "orderchannelid":
                channelValueChanged(key);
                break;
            default:
                // Sub-fields of the auxiliary property flex field arrive with keys made of
                // "$$auxptyid", a double underscore and a suffix. A key such as "$$auxptyid__x"
                // splits to "$$auxptyid", so any such change saves the combined flex value through
                // getAuxptyId.
                if (key.startsWith("$$") && key.split("__")[0].equals("$$auxptyid")) {
                    getAuxptyId();
                }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String value = e.getEventArgs();
        String customKey = e.getKey();
        if (StringUtils.equals(customKey.toLowerCase(), "callappmethod")) {
            if (StringUtils.equals(eventName.toLowerCase(), op_scanqrcode)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> result = SerializationUtils.fromJsonString(value, Map.class);
                String scanQRCode = CommonUtils.convertObjectToString(result.get("qrcode_str"));
                // After a successful app scan, a Yes/No confirm with callback id scanqrcode is
                // shown. Answering Yes runs the scan operation again in confirmCallBack, so
                // scanning repeats until the user answers No. The WeChat path shows no confirm.
                boolean isAddSuccess = scanFillItemEntry(scanQRCode);
                if (isAddSuccess) {
                    ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener(op_scanqrcode, this);
                    this.getView().showConfirm("扫码成功，继续？", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        confirmCallBacks);
                }

            }
        } else if (StringUtils.equals(customKey.toLowerCase(), "wxscanqrcode")) {
            if (StringUtils.equals(eventName.toLowerCase(), "scancode")) {
                JSONObject result = SerializationUtils.fromJsonString(value, JSONObject.class);
                String qrCode = CommonUtils.convertObjectToString(result.get("value"));
                scanFillItemEntry(qrCode);
            }
        }

    }

    /**
     * 扫码填充商品明细
     * 
     * @param scanQRCode
     */
    private boolean scanFillItemEntry(String scanQRCode) {
        // The out channel's default return warehouse is looked up before the scan and is used only
        // when the scan creates a new row.
        DynamicObject outchannel = (DynamicObject)this.getValue("outchannelid");
        long channelWarehouseId =
            ReturnOrderBusinessHelper.getDefaultReturnWarehouse(DynamicObjectUtils.getPkValue(outchannel));

        long outchannelid = DynamicObjectUtils.getPkValue(outchannel);
        // scanQRCode returns null when the code is empty or no out channel is set (id not above
        // 0), and that case is reported as an empty query result.
        JSONObject data = scanQRCode(scanQRCode, outchannelid);
        if (data == null) {
            this.getView().showTipNotification("获取序列号查询结果为空");
            return false;
        }
        JSONArray dataArray = data.getJSONArray("data");
        if (dataArray != null && !dataArray.isEmpty()) {
            // Only the first record returned for the serial number is used.
            JSONObject itemJson = (JSONObject)dataArray.get(0);
            boolean enableSerial = itemJson.getBoolean("enableserial");
            String serialNo = itemJson.getString("serialno");
            long serialId = itemJson.getLong("serialid");
            long itemid = itemJson.getLong("itemid");
            // The key concatenates 15 stock dimensions with no separator, in a fixed order. The
            // row loop builds its key in the same order from the matching row fields (retailunit
            // against unitid, channelstockid against warehouse, effectivedate against expirydate).
            // For example, item 101, auxiliary property 0 and lot "A" begin the key "1010A";
            // absent dates append "null". Changing the order on one side stops all matches.
            StringBuilder scanBuilder = new StringBuilder();
            scanBuilder.append(itemJson.getLong("itemid"));// 商品id
            scanBuilder.append(itemJson.getLong("auxptyid"));// 辅助属性id
            scanBuilder.append(itemJson.getString("lotnum"));// 批号
            scanBuilder.append(itemJson.getLong("channelstockid"));// 仓库
            scanBuilder.append(itemJson.getLong("channellocationid"));// 仓位
            scanBuilder.append(itemJson.getLong("retailunit"));// 单位
            scanBuilder.append(itemJson.getLong("channelstockstatusid"));// 库存状态
            scanBuilder.append(itemJson.getLong("channelstocktypeid"));// 库存类型
            scanBuilder.append(itemJson.getString("keepertype"));// 保管者类型
            scanBuilder.append(itemJson.getLong("keeperid"));// 保管者
            scanBuilder.append(itemJson.getString("ownertype"));// 货主类型
            scanBuilder.append(itemJson.getLong("ownerid"));// 货主
            scanBuilder.append(itemJson.getDate("productdate"));// 生产日期
            scanBuilder.append(itemJson.getDate("effectivedate"));// 有效期
            scanBuilder.append(itemJson.getLong("projectid"));// 项目号
            String scanKey = scanBuilder.toString();
            DynamicObjectCollection entryColl = this.getModel().getEntryEntity("billentry");
            int rowIndex = 0;
            // rowIndex counts rows as they are compared, so it is the matching row's index, and
            // the message shows it 1-based.
            for (DynamicObject entry : entryColl) {
                StringBuilder sb = new StringBuilder();
                sb.append(entry.getLong("itemid_id"));
                sb.append(entry.getLong("auxptyid_id"));
                sb.append(entry.getString("lotnumber"));
                sb.append(entry.getLong("warehouse_id"));
                sb.append(entry.getLong("locationid_id"));
                sb.append(entry.getLong("unitid_id"));
                sb.append(entry.getLong("stockstatus_id"));
                sb.append(entry.getLong("stocktype_id"));
                sb.append(entry.getString("keepertype"));
                sb.append(entry.getLong("keeperid_id"));
                sb.append(entry.getString("ownertype"));
                sb.append(entry.getLong("ownerid_id"));
                sb.append(entry.getDate("producedate"));
                sb.append(entry.getDate("expirydate"));
                sb.append(entry.getLong("projectid_id"));
                if (StringUtils.equals(scanKey, sb.toString())) {
                    // On a matching row, a serial-managed item adds the new serial to that row
                    // unless the serial is already in its map. A non-serial item is rejected as a
                    // duplicate row rather than increasing its quantity.
                    if (enableSerial) {
                        JSONObject snJson = JSONObject.parseObject(entry.getString("mulserialnumber"));
                        if (snJson != null && snJson.containsKey(serialNo)) {
                            this.getView().showTipNotification(
                                String.format("序列号【%s】在第%d行已存在。", serialNo, rowIndex + 1));
                            return false;
                        }
                        updateSerialNumberFields(serialNo, serialId, rowIndex);
                        return true;
                    } else {
                        this.getView().showTipNotification(String.format("商品在第%d行已存在。", rowIndex + 1));
                        return false;
                    }
                }
                rowIndex++;
            }
            // No row matched, so a new row is created with quantity 1. Its warehouse is the
            // default return warehouse, not the scanned stock, and owner and keeper are the out
            // channel. Serial fields are filled only for serial-managed items.
            rowIndex = this.getModel().createNewEntryRow("billentry");
            this.setValue("itemid", itemid, rowIndex);
            this.setValue("auxptyid", itemJson.getLong("auxptyid"), rowIndex);
            this.setValue("qty", BigDecimal.ONE, rowIndex);
            this.setValue("warehouse", channelWarehouseId, rowIndex);
            this.setValue("ownerid", outchannel, rowIndex);
            this.setValue("keeperid", outchannel, rowIndex);
            if (enableSerial) {
                JSONObject snJson = new JSONObject();
                snJson.put(serialNo, serialId);
                this.setValue("serialid", serialId, rowIndex);
                this.setValue("serialnumber", serialNo, rowIndex);
                this.setValue("mulserialnumber", snJson, rowIndex);

                viewIndexSerialNumber(rowIndex);
            }
        } else {
            this.getView().showTipNotification(String.format("序列号【%s】不存在或非在库状态", scanQRCode));
            return false;
        }
        return true;
    }

    /**
     * Adds one serial to a row's serial map and sets the row's quantity to the map size. For
     * example, a row holding {"S1":5} that receives S2 with id 6 gets {"S1":5,"S2":6} and qty 2.
     * The row's single serialnumber and serialid are set only when still empty, so the first
     * serial stays there.
     */
    private void updateSerialNumberFields(String serialNo, Object serialId, int rowIndex) {
        // The stored value is turned into a string before parsing. When parsing yields null, an
        // empty map is started below.
        JSONObject snJson =
            JSONObject.parseObject(String.valueOf(this.getValue("mulserialnumber", rowIndex)));
        if (snJson == null) {
            snJson = new JSONObject();
        }

        Object serialnumber = this.getValue("serialnumber", rowIndex);
        if (ObjectUtils.isEmpty(serialnumber)) {
            this.setValue("serialid", serialId, rowIndex);
            this.setValue("serialnumber", serialNo, rowIndex);
        }

        snJson.put(serialNo, serialId);
        this.setValue("qty", snJson.size(), rowIndex);
        this.setValue("mulserialnumber", snJson, rowIndex);

        viewIndexSerialNumber(rowIndex);
    }

    /**
     * 操作成功
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Bill persistence happens here, after the platform operation reports success. A failed
        // operation leaves the bill untouched.
        super.afterDoOperation(e);
        String key = e.getOperateKey();

        switch (key) {
            case op_save:
                boolean result = e.getOperationResult().isSuccess();
                if (result) {
                    // The id is read as a string and parsed, so a missing id must render as a
                    // number for this to work. A pushed bill that has not yet been saved (id 0) is
                    // saved from the cached pushed object; any other bill is rebuilt from the page
                    // by saveBill.
                    long billid = Long.parseLong(String.valueOf(this.getValue("id")));
                    boolean isPush = (boolean)getModel().getValue("ispush");
                    if (isPush && billid == 0L) {
                        savePushBill();
                    } else {
                        saveBill(billid);
                    }
                }
                break;
            case op_outstock:
                result = e.getOperationResult().isSuccess();
                if (result) {
                    // submitBill saves again before submitting and auditing.
                    submitBill();
                }
                break;
        }
    }

    /**
     * Saves the pushed bill kept in the page cache, merging what the user changed on the page.
     * Page rows are keyed by source entry id, and when two page rows share an id the first one
     * wins. Returns false when nothing is cached.
     */
    private boolean savePushBill() {

        DynamicObject cacheBill = getCacheBill();

        DynamicObjectCollection billEntry = this.getModel().getEntryEntity("billentry");

        Map<Long, DynamicObject> pageDataMap = billEntry.stream()
            .collect(Collectors.toMap(k -> k.getLong("srcbillentryid"), v -> v, (r1, r2) -> r1));

        if (cacheBill != null) {
            DynamicObjectCollection entryList = cacheBill.getDynamicObjectCollection("billentry");

            // Cached entries whose source entry is no longer on the page are removed, so rows
            // deleted on the page drop out of the saved bill. Page rows that match no cached entry
            // add nothing, since only cached entries are kept and updated.
            entryList.removeIf(r -> !pageDataMap.containsKey(r.getLong("srcbillentryid")));

            int index = 0;

            for (DynamicObject entry : entryList) {
                index++;

                long srcBillEntryId = entry.getLong("srcbillentryid");

                DynamicObject pageEntry = pageDataMap.get(srcBillEntryId);

                if (pageEntry != null) {
                    DynamicObject item = pageEntry.getDynamicObject("itemid");

                    long materialId = pageEntry.getLong("materialid_id");
                    // The units come from the cached pushed entry, while the quantity comes from
                    // the page row.
                    long unitId = entry.getLong("unitid_id");
                    long auxUnitId = entry.getLong("auxptyunitid_id");
                    long baseUnitId = entry.getLong("baseunitid_id");

                    BigDecimal qty = pageEntry.getBigDecimal("qty");
                    BigDecimal serialqty = pageEntry.getBigDecimal("serialqty");

                    // Base quantity is derived from the page quantity in the entry's unit.
                    // Auxiliary quantity is then derived from that base quantity. For example, if
                    // 1 unit of the material is 12 base units, qty 2 gives base quantity 24.
                    BigDecimal baseQty =
                        UnitConvertHelper.calculateDestQty(qty, materialId, unitId, baseUnitId);

                    BigDecimal auxQty =
                        UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, auxUnitId);

                    entry.set("quantity", qty);
                    entry.set("basequantity", baseQty);
                    entry.set("auxquantity", auxQty);
                    entry.set("snquantity", serialqty);

                    entry.set("lotid", pageEntry.get("lotnumberid"));
                    entry.set("lotnumber", pageEntry.get("lotnumber"));

                    entry.set("productdate", pageEntry.get("producedate"));
                    entry.set("expiredate", pageEntry.get("expirydate"));

                    boolean enableserial = item.getBoolean("enableserial");

                    if (enableserial) {
                        String serialnumber = pageEntry.getString("serialnumber");

                        // A serial quantity of exactly 1 uses the row's single serial fields.
                        // Above 1, the serial map must have exactly as many entries as intValue of
                        // the serial quantity, so 3 with two serials fails. The mismatch throws
                        // KDBizException naming the 1-based position among the kept entries. A
                        // serial quantity of 0 adds no serial sub-rows.
                        if (serialqty.compareTo(BigDecimal.ONE) == 0) {
                            DynamicObjectCollection subentryentity =
                                entry.getDynamicObjectCollection("chnloutbill_sn");

                            DynamicObject subEntry = subentryentity.addNew();

                            subEntry.set("serialid", pageEntry.get("serialid"));
                            subEntry.set("serialnumber", serialnumber);
                        } else if (serialqty.compareTo(BigDecimal.ONE) > 0) {
                            JSONObject snJson =
                                JSONObject.parseObject(pageEntry.getString("mulserialnumber"));
                            if (snJson == null || serialqty.intValue() != snJson.size()) {
                                throw new KDBizException(
                                    String.format("第%d行商品序列号数量和序列号条数不一致。", index));
                            }

                            DynamicObjectCollection subentryentity =
                                entry.getDynamicObjectCollection("chnloutbill_sn");

                            if (snJson != null) {
                                Set<Map.Entry<String, Object>> snNumbers = snJson.entrySet();
                                for (Map.Entry<String, Object> snEntry : snNumbers) {
                                    DynamicObject subEntry = subentryentity.addNew();
                                    subEntry.set("serialid_id", snEntry.getValue());
                                    subEntry.set("serialnumber", snEntry.getKey());
                                }
                            }

                        }
                    }
                }
            }

            // The save goes through OperationServiceHelper with shared operate options. Failures
            // are reported by showMessage. The bill id and number are written back to the page
            // even when the save failed.
            OperateOption saveOption = CommonUtils.getOperateOption();

            // 调用保存操作
            OperationResult result = OperationServiceHelper.executeOperate("save",
                "ococic_channeloutbill", new DynamicObject[] {cacheBill}, saveOption);

            if (!result.isSuccess()) {
                showMessage(result, false);
            }
            this.setValue("id", cacheBill.getPkValue());
            this.setValue("billno", cacheBill.getString("billno"));
            return result.isSuccess();
        }
        return false;
    }

    private DynamicObject getCacheBill() {

        // The cached bill is deserialized and copied into a newly created bill object, and that
        // new object is what gets saved. Returns null when nothing is cached or the cache does not
        // hold exactly one object.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ococic_channeloutbill");

        String cacheBill = getPageCache().getBigObject(
            "ococic_channeloutbill" + getView().getPageId());

        if (cacheBill == null) {
            return null;
        }

        Object[] objects = DynamicObjectSerializeUtil.deserialize(cacheBill,
            MetadataServiceHelper.getDataEntityType("ococic_channeloutbill"));

        if (objects.length == 1) {
            DynamicObject cachedBill = (DynamicObject)objects[0];
            kd.bos.org.utils.DynamicObjectUtils.copy(cachedBill, bill);
            return bill;
        }

        return null;
    }

    /**
     * 弹出页面关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Popup results are routed by action id. Closing a popup without returning data changes
        // nothing.
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        switch (key) {
            case btnselectitem:
                // 商品选择
                Object[] selectIds = (Object[])returnData;
                if (selectIds == null || selectIds.length == 0) {
                    return;
                }

                // Every selected item becomes a new row with quantity 1, the out channel's default
                // return warehouse and that warehouse's default location. Owner and keeper are the
                // out channel. Items already on the page are not merged.
                DynamicObject outchannel = (DynamicObject)getValue("outchannelid");
                long channelWarehouseId =
                    ReturnOrderBusinessHelper.getDefaultReturnWarehouse(DynamicObjectUtils.getPkValue(outchannel));

                long channelLocationId = getDefaultLocationId(channelWarehouseId);
                for (Object itemId : selectIds) {
                    int rowIndex = this.getModel().createNewEntryRow("billentry");
                    this.setValue("itemid", itemId, rowIndex);
                    this.setValue("qty", BigDecimal.ONE, rowIndex);
                    this.setValue("warehouse", channelWarehouseId, rowIndex);
                    this.setValue("locationid", channelLocationId, rowIndex);
                    this.setValue("ownerid", outchannel, rowIndex);
                    this.setValue("keeperid", outchannel, rowIndex);
                }
                break;
            case btnselectsn:
                // 序列号选择
                JSONObject snJson = JSONObject.parseObject(String.valueOf(returnData));
                int rowIndex = this.getCurrentRowIndex("billentry");
                long serialid = 0;
                String serialnumber = "";
                if (snJson != null) {
                    // 取第一个有效的序列号
                    Set<Map.Entry<String, Object>> snNumbers = snJson.entrySet();
                    for (Map.Entry<String, Object> entry : snNumbers) {
                        serialid = Long.parseLong(String.valueOf(entry.getValue()));
                        serialnumber = entry.getKey();
                        if (serialid > 0) {
                            break;
                        }
                    }

                    this.setValue("qty", snNumbers.size(), rowIndex);
                }

                this.setValue("serialid", serialid, rowIndex);
                this.setValue("serialnumber", serialnumber, rowIndex);
                this.setValue("mulserialnumber", snJson, rowIndex);

                viewIndexSerialNumber(rowIndex);

                break;
            case btnmore:
                // 更多
                JSONObject resultJson = JSONObject.parseObject(String.valueOf(returnData));
                // The popup's values replace the current row's stock dimensions. Dates are read
                // through getDate, so string or numeric dates become Date values.
                rowIndex = this.getCurrentRowIndex("billentry");
                this.setValue("auxptyid", resultJson.get("auxptyid"), rowIndex);
                this.setValue("warehouse", resultJson.get("warehouse"), rowIndex);
                this.setValue("locationid", resultJson.get("locationid"), rowIndex);
                this.setValue("lotnumber", resultJson.get("lotnumber"), rowIndex);
                this.setValue("lotnumberid", resultJson.get("lotnumberid"), rowIndex);
                this.setValue("producedate", resultJson.getDate("producedate"), rowIndex);
                this.setValue("expirydate", resultJson.getDate("expirydate"), rowIndex);
                this.setValue("stocktype", resultJson.get("stocktype"), rowIndex);
                this.setValue("stockstatus", resultJson.get("stockstatus"), rowIndex);
                this.setValue("ownertype", resultJson.get("ownertype"), rowIndex);
                this.setValue("ownerid", resultJson.get("ownerid"), rowIndex);
                this.setValue("keepertype", resultJson.get("keepertype"), rowIndex);
                this.setValue("keeperid", resultJson.get("keeperid"), rowIndex);
                this.setValue("projectid", resultJson.get("projectid"), rowIndex);
                break;
        }
    }

    /**
     * 提示框点击回调
     * 
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any answer other than No continues, so only the scan confirm's Yes reaches the switch.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
            return;
        }
        switch (callBackId) {
            case op_scanqrcode:
                // Running the scanqrcode operation again starts the next scan, which leads back to
                // customEvent.
                this.getView().invokeOperation(op_scanqrcode);
                break;
        }
    }

    /**
     * Queries the serial record by number within the channel, limited to the in-stock serial
     * status.
     */
    private JSONObject scanQRCode(String serialNo, long channelId) {
        if (StringUtils.isNotEmpty(serialNo) && channelId > 0) {
            return CSerialHelper.getSerialDataByNumber(Collections.singletonList(serialNo), channelId,
                SnStatusEnum.INSTOCK.getValue());
        } else {
            return null;
        }
    }

    /**
     * Joins the serial numbers of the given row with CRLF into the header field
     * "viewserialnumber". For example, {"S1":…, "S2":…} becomes "S1\r\nS2" in the map's key order.
     * A negative row index or a row without a serial map writes an empty string, which clears the
     * display.
     */
    private void viewIndexSerialNumber(int rowIndex) {
        StringBuilder sb = new StringBuilder();

        if (rowIndex >= 0) {
            JSONObject snJson =
                JSONObject.parseObject(String.valueOf(this.getValue("mulserialnumber", rowIndex)));

            if (snJson != null) {

                Set<String> snNumbers = snJson.keySet();
                for (String snNumber : snNumbers) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append(snNumber);
                }
            }
        }
        this.setValue("viewserialnumber", sb.toString());
    }

    /**
     * Saves the bill first, using the same branch as the save operation, then moves it forward by
     * its status. A sets the page status to B after submit and C after audit. B is audited only,
     * and other statuses are not submitted. Any failed step shows its errors and stops the chain.
     */
    private void submitBill() {

        long billid = Long.parseLong(String.valueOf(this.getValue("id")));

        boolean isPush = (boolean)getModel().getValue("ispush");
        boolean saved;
        if (isPush && billid == 0L) {
            saved = savePushBill();
        } else {
            saved = saveBill(billid);
        }

        // Re-read because the save just above may have created the bill and written its id. When
        // the save stopped on a validation tip or failed, nothing is submitted.
        billid = Long.parseLong(String.valueOf(this.getValue("id")));

        // Nothing is submitted unless the save returned true and produced a positive id.
        if (saved && billid > 0) {

            Object[] objectIds = new Object[] {billid};

            OperateOption option = CommonUtils.getOperateOption();
            // saveBill refreshes the page status from the stored bill, so the switch reads the
            // stored status for existing bills and "A" for new ones.
            String billstatus = String.valueOf(this.getValue("billstatus"));

            switch (billstatus) {
                case "A": {
                    // 提交
                    OperationResult result = OperationServiceHelper.executeOperate("submit",
                        "ococic_channeloutbill", objectIds, option);
                    if (!result.isSuccess()) {
                        showMessage(result, false);
                        break;
                    }
                    this.setValue("billstatus", "B");

                    // 审核
                    result = OperationServiceHelper.executeOperate("audit",
                        "ococic_channeloutbill", objectIds, option);
                    if (!result.isSuccess()) {
                        showMessage(result, false);
                        break;
                    }
                    this.setValue("billstatus", "C");
                    break;
                }
                case "B": {
                    // 审核
                    OperationResult result = OperationServiceHelper.executeOperate("audit",
                        "ococic_channeloutbill", objectIds, option);
                    if (!result.isSuccess()) {
                        showMessage(result, false);
                        break;
                    }
                    this.setValue("billstatus", "C");
                    break;
                }
            }
        }

        // The "nextsubmittime" cache entry is reset to "0" on every call, whether or not the bill
        // was submitted.
        this.getPageCache().put("nextsubmittime", "0");
    }

    /**
     * Builds the bill from the page and saves it. Id 0 creates a new bill with the current user as
     * creator and status A; otherwise the stored bill is loaded and its status copied to the page.
     * Each check below shows a tip and returns false before anything is saved.
     */
    private boolean saveBill(long billid) {
        DynamicObject bill = null;
        // 数量合计
        BigDecimal sumqty = BigDecimal.ZERO;

        if (billid == 0L) {
            bill = BusinessDataServiceHelper.newDynamicObject("ococic_channeloutbill");
            bill.set("creator", UserUtil.getUserInfo());
            bill.set("billstatus", "A");

        } else {

            bill = BusinessDataServiceHelper.loadSingle(billid,
                "ococic_channeloutbill");

            this.setValue("billstatus", bill.getString("billstatus"));
        }

        // Header fields are copied from the page into the bill. Field names are mostly the same
        // here; the renaming happens only in the entry rows.
        bill.set("billno", this.getValue("billno"));
        bill.set("billtypeid", this.getValue("billtypeid"));
        bill.set("outdirection", this.getValue("outdirection"));
        bill.set("outchannelid", this.getValue("outchannelid"));
        bill.set("org", this.getValue("org"));
        bill.set("saleorg", this.getValue("saleorg"));
        bill.set("orderchannelid", this.getValue("orderchannelid"));
        bill.set("outtype", this.getValue("outtype"));
        bill.set("outdate", this.getValue("outdate"));
        bill.set("currencyid", this.getValue("currencyid"));

        MobExtendHelper.setMobExtToOrmExt(this.getModel().getDataEntity(), bill, this.getView().getEntityId(),
            "ococic_channeloutbill");

        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("billentry");
        // Stored entries are dropped and rebuilt, so the saved rows always match the page rows one
        // to one. Rows removed on the page disappear from the bill.
        entryEntity.clear();
        DynamicObjectCollection mobEntryEntity =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");

        // An entry with no rows stops the save.
        if (CollectionUtils.isEmpty(mobEntryEntity)) {
            this.getView().showTipNotification("商品明细不能为空。");
            return false;
        }

        int seq = 0;
        for (DynamicObject mobEntry : mobEntryEntity) {
            seq++;
            // 商品
            DynamicObject item = mobEntry.getDynamicObject("itemid");
            if (item == null) {
                this.getView().showTipNotification("商品不能为空。");
                return false;
            }

            // 序列号数量
            BigDecimal serialqty = mobEntry.getBigDecimal("serialqty");

            // 数量
            BigDecimal qty = mobEntry.getBigDecimal("qty");

            // Only a quantity of exactly zero is rejected. Each accepted quantity is added to
            // sumqty; rows of 2 and 3 give 5.
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(String.format("第%d行商品数量不能为0。", seq));
                return false;
            }

            sumqty = sumqty.add(qty);

            DynamicObject entry = entryEntity.addNew();
            entry.set("materielid", mobEntry.get("materialid"));
            entry.set("itemid", item);
            entry.set("unitid", mobEntry.get("unitid"));
            entry.set("auxptyid", mobEntry.get("auxptyid"));
            entry.set("auxptyunitid", mobEntry.get("assistunitid"));
            entry.set("stockid", mobEntry.get("warehouse"));
            entry.set("stockaddrid", mobEntry.get("locationid"));
            entry.set("quantity", qty);
            entry.set("baseunitid", mobEntry.get("baseunitid"));
            entry.set("basequantity", mobEntry.get("baseqty"));
            entry.set("snquantity", serialqty);
            entry.set("snunit", mobEntry.get("serialunit"));
            entry.set("stockstatusid", mobEntry.get("stockstatus"));
            entry.set("stocktypeid", mobEntry.get("stocktype"));
            entry.set("ownerid", mobEntry.get("ownerid"));
            entry.set("ownertype", mobEntry.get("ownertype"));
            entry.set("keeperid", mobEntry.get("keeperid"));
            entry.set("keepertype", mobEntry.get("keepertype"));
            entry.set("lotnumber", mobEntry.get("lotnumber"));
            entry.set("lotid", mobEntry.get("lotnumberid"));
            entry.set("productdate", mobEntry.get("producedate"));
            entry.set("expiredate", mobEntry.get("expirydate"));
            entry.set("projectid", mobEntry.get("projectid"));

            MobExtendHelper.setMobExtToOrmExt(mobEntry, entry, this.getView().getEntityId(),
                "ococic_channeloutbill");

            // Serial-managed items need a serial number on the row. Sub-rows follow the same rule
            // as savePushBill: exactly 1 uses the single serial fields, above 1 needs a serial map
            // whose size equals intValue of the serial quantity, and 0 adds no sub-rows.
            boolean enableserial = item.getBoolean("enableserial");
            if (enableserial) {
                String serialnumber = mobEntry.getString("serialnumber");
                if (StringUtils.isEmpty(serialnumber)) {
                    this.getView().showTipNotification(String.format("第%d行商品已启用序列号管理，序列号必录。", seq));
                    return false;
                }

                if (serialqty.compareTo(BigDecimal.ONE) == 0) {
                    DynamicObjectCollection subentryentity =
                        entry.getDynamicObjectCollection("chnloutbill_sn");
                    DynamicObject subEntry = subentryentity.addNew();
                    subEntry.set("serialid", mobEntry.get("serialid"));
                    subEntry.set("serialnumber", serialnumber);
                } else if (serialqty.compareTo(BigDecimal.ONE) > 0) {
                    JSONObject snJson = JSONObject.parseObject(mobEntry.getString("mulserialnumber"));
                    if (snJson == null || serialqty.intValue() != snJson.size()) {
                        this.getView().showTipNotification(String.format("第%d行商品序列号数量和序列号条数不一致。", seq));
                        return false;
                    }

                    DynamicObjectCollection subentryentity =
                        entry.getDynamicObjectCollection("chnloutbill_sn");

                    if (snJson != null) {
                        Set<Map.Entry<String, Object>> snNumbers = snJson.entrySet();
                        for (Map.Entry<String, Object> snEntry : snNumbers) {
                            DynamicObject subEntry = subentryentity.addNew();
                            subEntry.set("serialid_id", snEntry.getValue());
                            subEntry.set("serialnumber", snEntry.getKey());
                        }
                    }

                }
            }
        }

        // The total quantity is set only after every row passed validation.
        bill.set("sumqty", sumqty);

        OperateOption saveOption = CommonUtils.getOperateOption();

        // 调用保存操作
        OperationResult result = OperationServiceHelper.executeOperate("save",
            "ococic_channeloutbill", new DynamicObject[] {bill}, saveOption);

        // Save errors are shown, and the id and bill number are still written back to the page so
        // a retry refers to the same bill.
        if (!result.isSuccess()) {
            showMessage(result, false);
        }
        this.setValue("id", bill.getPkValue());
        this.setValue("billno", bill.getString("billno"));
        return result.isSuccess();
    }

    /**
     * 初始化出库渠道、销售组织、组织、币别和单据状态
     */
    private void initNewBillHead() {

        // The out channel is set first because its referenced object is read back below to derive
        // org and currency.
        long channelId = this.getChannelId();

        this.setValue("outchannelid", channelId);

        // Sale org comes from the channel's enabled authorization and is 0 when none exists. Org
        // is the out channel's own sale org, and currency is the out channel's currency.
        long saleOrgId = this.getChannelAuthorizeSaleOrgId(channelId);

        this.setValue("saleorg", saleOrgId);

        DynamicObject outchannel = (DynamicObject)getValue("outchannelid");

        this.setValue("org", DynamicObjectUtils.getPkValue(outchannel, "saleorg"));

        this.setValue("currencyid", DynamicObjectUtils.getPkValue(outchannel, "currency"));
        this.setValue("billstatus", "A");

    }

    /**
     * 辅助属性设置
     */
    private long getAuxptyId() {
        // Builds the flex data from the auxiliary property editor's sub-model and saves it through
        // FlexService. The returned id is written to the current row's auxptyid, so the row stores
        // the id of this combination.
        FlexEdit flexEdit = this.getControl("auxptyid");
        IDataModel flexModel = flexEdit.getFlexModel();
        DynamicObject dataEntity = flexModel.getDataEntity();
        MainEntityType dataEntityType = flexModel.getDataEntityType();
        FlexEntireData flexEntireData = new FlexEntireData();
        flexEntireData.setFlexData(dataEntityType, dataEntity);

        long id = FlexService.saveFlexData(dataEntityType, flexEntireData);

        this.setValue("auxptyid", id, this.getCurrentRowIndex("billentry"));
        return id;

    }

    private long getChannelId() {
        // A channel id cached by the parent page takes precedence. Otherwise the login user's
        // channel is used.
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();
        String cacheChannelId = parentPageCache.get("channelId");
        long channelId;
        if (cacheChannelId != null) {
            channelId = Long.parseLong(cacheChannelId);
        } else {
            channelId = B2BUserHelper.getLoginChannelId();
        }
        return channelId;
    }

    /**
     * 数量加1
     */
    protected void addQty(int index) {
        // A missing quantity counts as 0, so adding gives 1. For example, 3 becomes 4.
        Object qtyObj = this.getModel().getValue("qty", index);
        BigDecimal qty = qtyObj == null ? BigDecimal.ZERO : (BigDecimal)qtyObj;
        BigDecimal newQty = qty.add(BigDecimal.ONE);
        this.getModel().setValue("qty", newQty, index);
    }

    /**
     * 数量减1
     */
    protected void reduceQty(int index) {
        // The result never goes below 0: 0 becomes -1 and is raised back to 0.
        Object qtyObj = this.getModel().getValue("qty", index);
        BigDecimal qty = qtyObj == null ? BigDecimal.ZERO : (BigDecimal)qtyObj;
        BigDecimal newQty = qty.subtract(BigDecimal.ONE);
        if (newQty.compareTo(BigDecimal.ZERO) < 0) {
            newQty = BigDecimal.ZERO;
        }
        this.getModel().setValue("qty", newQty, index);

    }

    private void itemidValueChanged(int rowIndex) {
        // Copies the item's material, order unit, base unit, serial unit, auxiliary unit and
        // thumbnail onto the row. Clearing the item clears all six.
        DynamicObject itemDynObj = this.getEntryF7Value("billentry", "itemid", rowIndex);

        DynamicObject material = null;
        DynamicObject orderunit = null;
        DynamicObject baseunit = null;
        DynamicObject serialunit = null;
        DynamicObject assistunit = null;
        Object thumbnail = null;

        if (itemDynObj != null) {
            material = itemDynObj.getDynamicObject("material");
            orderunit = itemDynObj.getDynamicObject("orderunit");
            baseunit = itemDynObj.getDynamicObject("baseunit");
            serialunit = itemDynObj.getDynamicObject("serialunit");
            assistunit = itemDynObj.getDynamicObject("assistunit");

            thumbnail = itemDynObj.get("thumbnail");
        }

        this.setValue("materialid", material, rowIndex);
        this.setValue("unitid", orderunit, rowIndex);
        this.setValue("baseunitid", baseunit, rowIndex);
        this.setValue("serialunit", serialunit, rowIndex);
        this.setValue("assistunitid", assistunit, rowIndex);
        this.setValue("thumbnail", thumbnail, rowIndex);

        triggerChangeEvent = true;
    }

    private void qtyValueChanged(int rowIndex) {
        // Recomputes base and serial quantities from the row's quantity in its order unit. For
        // example, qty 2 with 1 order unit equal to 12 base units gives base quantity 24. Serial
        // quantity is derived the same way with the serial unit.
        DynamicObject rowEntry = this.getRowInfo("billentry", rowIndex);

        long materialId = DynamicObjectUtils.getPkValue(rowEntry, "materialid");
        long unitId = DynamicObjectUtils.getPkValue(rowEntry, "unitid");
        long baseUnitId = DynamicObjectUtils.getPkValue(rowEntry, "baseunitid");
        long serialunitId = DynamicObjectUtils.getPkValue(rowEntry, "serialunit");

        BigDecimal qty = (BigDecimal)this.getValue("qty", rowIndex);

        BigDecimal baseQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, baseUnitId); // 基本数量
        BigDecimal serialQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, serialunitId); // 序列号数量

        this.setValue("baseqty", baseQty, rowIndex);
        this.setValue("serialqty", serialQty, rowIndex);

        triggerChangeEvent = true;

    }

    private void channelValueChanged(String key) {

        // 渠道变更时清空商品明细
        int rowCount = this.getModel().getEntryRowCount("billentry");
        // With no rows nothing is cleared and no tip is shown. Otherwise every row is deleted,
        // since rows chosen for one channel pairing may not fit another, and the serial display is
        // emptied.
        if (rowCount == 0) {
            return;
        }
        if (StringUtils.equals(key, "outchannelid")) {
            this.getView().showTipNotification("出库渠道发生变更，已清空商品明细。");
        } else if (StringUtils.equals(key, "orderchannelid")) {
            this.getView().showTipNotification("要货渠道发生变更，已清空商品明细。");
        }
        this.getModel().deleteEntryData("billentry");
        this.setValue("viewserialnumber", "");
    }

    private void serialidValueChanged(int rowIndex) {
        // Fills the row's lot, dates, project, owner and keeper, auxiliary property, stock type
        // and status, warehouse and location from the chosen serial record. Clearing the serial
        // clears all of these to null or empty.
        DynamicObject serialDynObj = this.getEntryF7Value("billentry", "serialid", rowIndex);

        DynamicObject lotid = null;
        String lotnum = "";
        Date productdate = null;
        Date effectivedate = null;
        DynamicObject projectid = null;

        String ownertype = "";
        DynamicObject ownerid = null;
        String keepertype = "";
        DynamicObject keeperid = null;
        DynamicObject auxptyid = null;

        DynamicObject channelstocktypeid = null;
        DynamicObject channelstockstatusid = null;
        DynamicObject channelstockid = null;
        DynamicObject channellocationid = null;

        if (serialDynObj != null) {
            lotid = serialDynObj.getDynamicObject("lotid");
            lotnum = serialDynObj.getString("lotnum");
            productdate = serialDynObj.getDate("productdate");
            effectivedate = serialDynObj.getDate("effectivedate");
            projectid = serialDynObj.getDynamicObject("projectid");
            ownertype = serialDynObj.getString("ownertype");
            ownerid = serialDynObj.getDynamicObject("ownerid");
            keepertype = serialDynObj.getString("keepertype");
            keeperid = serialDynObj.getDynamicObject("keeperid");
            auxptyid = serialDynObj.getDynamicObject("auxptyid");

            channelstocktypeid = serialDynObj.getDynamicObject("channelstocktypeid");
            channelstockstatusid = serialDynObj.getDynamicObject("channelstockstatusid");
            channelstockid = serialDynObj.getDynamicObject("channelstockid");
            channellocationid = serialDynObj.getDynamicObject("channellocationid");
        }

        this.setValue("lotnumberid", lotid, rowIndex);
        this.setValue("lotnumber", lotnum, rowIndex);
        this.setValue("producedate", productdate, rowIndex);
        this.setValue("expirydate", effectivedate, rowIndex);
        this.setValue("projectid", projectid, rowIndex);
        this.setValue("ownertype", ownertype, rowIndex);
        this.setValue("ownerid", ownerid, rowIndex);
        this.setValue("keepertype", keepertype, rowIndex);
        this.setValue("keeperid", keeperid, rowIndex);
        this.setValue("auxptyid", auxptyid, rowIndex);

        this.setValue("stocktype", channelstocktypeid, rowIndex);
        this.setValue("stockstatus", channelstockstatusid, rowIndex);
        this.setValue("warehouse", channelstockid, rowIndex);
        this.setValue("locationid", channellocationid, rowIndex);
        triggerChangeEvent = true;

    }

    /**
     * 获取可选商品ID
     */
    private List<Object> getMarketItemIds() {
        // Reads the raw ids of org and both channels from the "_id" properties and casts them to
        // long. The item query is capped at 99999 primary keys.
        long orgid = (long)getModel().getValue(String.join("_", "org", "id"));
        long outchannelid = (long)getModel().getValue(String.join("_", "outchannelid", "id"));
        long orderchannelid = (long)getModel().getValue(String.join("_", "orderchannelid", "id"));

        List<QFilter> filters = getItemFilter(orgid, outchannelid, orderchannelid);

        return QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo",
            filters.toArray(new QFilter[filters.size()]), null, 99999);
    }

    /**
     * 商品过滤条件
     * 
     * @param saleOrgId 组织ID
     * @param saleChannelId 出库渠道ID
     * @param orderChannelId 要货渠道ID
     * @return
     */
    private List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId) {

        // When the sale control helper returns null, a single "id = 0" condition is used.
        // Otherwise combined goods are excluded by their item type.
        List<QFilter> filters =
            ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, saleChannelId, orderChannelId);

        if (filters == null) {
            filters = Arrays.asList(new QFilter("id", "=", 0L).toArray());
        } else {
            filters.add(new QFilter("itemtypeid", "!=", Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())));
        }

        return filters;
    }

    /**
     * 渠道 F7 过滤
     * 
     * @return
     */
    private List<QFilter> getOutChannelFilters() {
        // Offers only channels that are not internal orgs, are audited (status C) and enabled, and
        // whose channel type is not an inside org. They must also carry function number "003", be
        // authorized for the current user and have inventory control mode A.
        List<QFilter> qFilters = new ArrayList<>();

        qFilters.add(new QFilter("isinnerorg", "=", Boolean.FALSE));
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("enable", "=", Boolean.TRUE));
        qFilters.add(new QFilter("channeltype.isinsideorg", "=", Boolean.FALSE));
        // 渠道职能编码为003
        qFilters.add(new QFilter("channelfunctions.fbasedataid.number", "=", "003"));
        qFilters.add(CUserHelper.getAuthorizedChannelFilter());
        qFilters.add(new QFilter("invcontrolmode", "=", "A"));

        return qFilters;
    }

    /**
     * 获取出库渠道下可用的仓库ID
     *
     * @return ID值列表
     */
    private List<Long> getIdsFromOcocicWareHouse() {
        // Returns enabled, audited warehouses owned by the chosen out channel. It returns an empty
        // list when no out channel is chosen (id 0).
        List<Long> ids = new ArrayList<>();
        DynamicObject outchannel = (DynamicObject)getValue("outchannelid");
        long channelId = DynamicObjectUtils.getPkValue(outchannel);
        if (channelId == 0) {
            return new ArrayList<>(0);
        }

        QFilter filter = new QFilter("ownerchannelid", "=", channelId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");

        DynamicObject[] result =
            BusinessDataServiceHelper.load("ococic_warehouse", "id", filter.toArray());
        if (result != null && result.length > 0) {
            for (DynamicObject dynamicobject : result) {
                ids.add(dynamicobject.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 查询出库渠道授权的销售组织ID
     *
     * @return saleorg
     */
    private List<Long> getSaleOrgsFromOcdbdChannelAuthorize() {
        // Collects sale orgs from every authorization whose order channel is the out channel,
        // without the enable condition used by getChannelAuthorizeSaleOrgId. It throws when no out
        // channel is chosen.
        List<Long> ids = new ArrayList<>();
        long channelId = getOutChannelId();
        if (channelId <= 0) {
            throw new KDBizException("出库渠道不能为空。");
        }
        QFilter customerFilter = new QFilter("orderchannel", "=", channelId);
        DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel_authorize",
            "saleorg", new QFilter[] {customerFilter});

        if (result != null && result.length > 0) {
            for (DynamicObject dynamicobject : result) {
                ids.add(dynamicobject.getLong("saleorg.id"));
            }
        }
        return ids;
    }

    private long getOutChannelId() {
        // A missing out channel is reported as 0.
        Object obj = this.getF7PKValue("outchannelid");
        return obj == null ? 0 : (long)obj;
    }

    /**
     * 退货仓默认仓位
     *
     * @param channelWarehouseId
     * @return
     */
    private long getDefaultLocationId(long channelWarehouseId) {
        // Returns 0 when there is no warehouse or the warehouse does not manage locations.
        // Otherwise it returns the warehouse's enabled default location, or 0 when it has none.
        if (channelWarehouseId <= 0) {
            return 0;
        }
        long channelLocationId = 0;
        QFilter qFilter = new QFilter("id", "=", channelWarehouseId);
        DynamicObject warehouse = QueryServiceHelper.queryOne("ococic_warehouse", "enablelocation",
            qFilter.toArray());
        boolean enableLocation = DynamicObjectUtils.getBoolean(warehouse, "enablelocation");
        if (enableLocation) {
            QFilter filter = new QFilter("warehouseid", "=", channelWarehouseId);
            filter.and("isdefault", "=", Boolean.TRUE);
            filter.and("enable", "=", "1");

            DynamicObject location = QueryServiceHelper.queryOne("ococic_location", "id", filter.toArray());
            channelLocationId = DynamicObjectUtils.getLong(location, "id");
        }
        return channelLocationId;
    }

    /**
     * 结果提示
     * 
     * @param result
     * @param isSubmit
     */
    private void showMessage(OperationResult result, boolean isSubmit) {
        // OperationResult中的isSuccess属性为false时，说明界面提示的中断原因
        if (result.isSuccess()) {
            // A successful result shows nothing.
            return;
        }
        // 操作结果全局错误信息，如执行成功前置校验，执行成功后置校验、执行成功服务端校验、事务校验 等中断操作的原因。
        List<OperateErrorInfo> allError = result.getAllErrorInfo();
        // Global errors take precedence. When there are any, they are shown joined by commas and
        // validation errors are not examined.
        if (!allError.isEmpty()) {
            List<String> allErrorMessageList = new ArrayList<>(1);
            for (OperateErrorInfo error : allError) {
                allErrorMessageList.add(error.getMessage());
            }
            this.getView().showErrorNotification(String.join(",", allErrorMessageList));
            return;
        }
        // 获取校验结果
        List<ValidateResult> validResultList = result.getValidateResult().getValidateErrors();
        // 按错误级别分组
        List<String> fatalErrorMessageList = new ArrayList<>(1);
        List<String> errorMessageList = new ArrayList<>(1);
        List<String> warningMessageList = new ArrayList<>(1);
        // Validation messages are grouped by level, and only the most severe non-empty group is
        // shown.
        for (ValidateResult validation : validResultList) {
            List<OperateErrorInfo> allErrorInfo = validation.getAllErrorInfo();
            for (OperateErrorInfo errorInfo : allErrorInfo) {
                ErrorLevel errorLevel = errorInfo.getLevel();
                switch (errorLevel) {
                    case FatalError:
                        fatalErrorMessageList.add(errorInfo.getMessage());
                        break;
                    case Error:
                        errorMessageList.add(errorInfo.getMessage());
                        break;
                    case Warning:
                        warningMessageList.add(errorInfo.getMessage());
                        break;
                }
            }
        }

        if (!fatalErrorMessageList.isEmpty()) {
            // 提示致命级别的错误信息
            this.getView().showErrorNotification(String.join(",", fatalErrorMessageList));
        } else if (!errorMessageList.isEmpty()) {
            // 提示错误级别的错误信息
            this.getView().showErrorNotification(String.join(",", errorMessageList));
        } else if (!warningMessageList.isEmpty()) {
            // Warnings are shown only as an OK/Cancel confirm, and only when isSubmit is true.
            // Every call in this class passes false, so a result with only warnings shows nothing
            // here.
            if (isSubmit) {
                // 弹出问题框
                ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener("submitConfirmCallBack", this);
                // The confirm text is the operation message, " - ", then the warnings joined by
                // commas.
                String message = MessageFormat.format("{0} - {1}", result.getMessage(),
                    String.join(",", warningMessageList));
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                    confirmCallBacks);
            }
        }
    }

}
