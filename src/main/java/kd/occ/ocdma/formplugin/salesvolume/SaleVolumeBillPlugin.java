/*
 * Runs the mobile form for a sales-volume bill stored as "occbo_salevolume". On create it fills
 * header defaults from the logged-in customer. On edit or view it copies a stored bill into the
 * form's own header fields and entry rows. Item rows come from three sources: an item picker, a
 * serial-number picker, or an app or WeChat QR scan that is resolved to in-stock serials of the
 * chosen channel. Save and the one-step operation rebuild the persisted bill from the form model
 * through buildBillData, run the platform operations, then reload the form from the saved id. In
 * edit mode a data mutex on the bill id is taken when the form opens, its id is kept in the page
 * cache, and the lock is released in pageRelease.
 */
package kd.occ.ocdma.formplugin.salesvolume;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.SnStatusEnum;
import kd.occ.ocbase.common.helper.CSerialHelper;
import kd.occ.ocbase.common.helper.CSupplierHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * @function   销售量变动单-逻辑处理类
 */
public class SaleVolumeBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {
    /**
     * Used only to record IOExceptions raised while acquiring or releasing the data mutex; no
     * other path writes to it.
     */
    private static final Log logger = LogFactory.getLog(SaleVolumeBillPlugin.class);
    /**
     * 页面标识
     */
    private static final String KEY_BILLID = "billid";
    /**
     * Form-model field on each entry row that holds the primary key of the stored entry the row
     * was loaded from. It stays zero for rows added in the form, and buildItemEntryData uses it to
     * tell rows to update from rows to insert.
     */
    private static final String KEY_ENTRYID = "entryid";
    /**
     * 操作标识
     */
    private static final String OP_SELITEM = "selitem";
    /**
     * Serves as the form's save button key checked in afterDoOperation and also as the platform
     * operation run on "occbo_salevolume".
     */
    private static final String OP_SAVE = "save";
    /**
     * Operation key of the one-step path, which saves, submits and audits the bill, then closes
     * the form.
     */
    private static final String OP_ONEBILL = "onebill";
    /**
     * 控件标识
     */
    private static final String add = "add";
    /**
     * The add and reduce buttons change the quantity of the entry row that is current when the
     * click arrives.
     */
    private static final String reduce = "reduce";
    /**
     * A click here asks the native app to scan; the scan result comes back later through
     * customEvent, not through click.
     */
    private static final String scanQRCode = "scanqrcode";
    /**
     * Not registered as a click; it is only matched, in lower case, against the custom event key
     * that WeChat scan results arrive with.
     */
    private static final String wxScanQRCode = "wxscanqrcode";
    /**
     * Opens the serial-number picker for the current entry row.
     */
    private static final String btn_serial = "btn_serial";
    /**
     * 数据互斥
     */
    private static final String KEY_mutexbillid = "mutexbillid";
    /**
     * 是否微信端
     */
    private static final String ISWX = "iswx";
    /**
     * 商品F7
     */
    private static final String P_ocdbd_itemmobf7 = "ocdbd_itemmobf7";
    /**
     * 扫码输入序列号
     */
    private static final String P_ocdma_scanqrcode_sn = "ocdma_scanqrcode_sn";
    /**
     * Key of the attachment panel; afterBindData fills it from storage and saveAttachment reads it
     * back when saving.
     */
    private static final String fs_attachmentpanelap = "attachmentpanelap";

    /**
     * Click listeners cover four controls, while WeChat scans arrive as custom events. F7
     * listeners go on channel and saleorg so that beforeF7Select can narrow both lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(add, reduce, scanQRCode, btn_serial);
        addF7Listener(this, "channel", "saleorg");
    }

    @Override
    public void pageRelease(EventObject evt) {
        // Frees the edit lock taken in afterCreateNewData before the page goes away. It does
        // nothing in add or view mode, because only a successful edit-mode lock puts an id into
        // the page cache.
        mutexBillRelease();
        super.pageRelease(evt);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each of the three statuses loads data differently: add fills defaults, edit loads the
        // bill and locks it, and view only loads it.
        if (this.isAddNew()) {
            createNewBill();
        } else if (this.isEdit()) {
            // Passing 0 makes loadBillData take the bill id from the form's parameter.
            loadBillData(0);
            // Read back from the model field that loadBillData has just written. createDataMutex
            // skips locking and returns true when this id is 0.
            long billId = CommonUtils.stringToLong(this.getModel().getValue(KEY_BILLID));
            String billNo = CommonUtils.convertObjectToString(this.getModel().getValue("billno"));
            boolean rlt = createDataMutex(billNo, billId);
            // When another session holds the lock, this form closes and returns to its parent, so
            // two people cannot edit one bill at once.
            if (!rlt) {
               toBillList();
            } else {
                // Stored only after the lock succeeds, so pageRelease never releases a lock this
                // page does not hold.
                this.getView().getPageCache().put(KEY_mutexbillid, CommonUtils.convertObjectToString(billId));
            }
        } else if (this.isView()) {
            loadBillData(0);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The check is based on the request's user agent. ISWX is only ever set to true here;
        // otherwise it keeps its default value.
        boolean isWx = CommonUtils.isFromWeixin(RequestContext.get().getUserAgent());
        if (isWx) {
            this.setValue(ISWX, true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Takes the id from the form's open parameter rather than from the model, so attachments
        // are bound only when the form was opened on an existing bill in edit mode.
        long billId = CommonUtils.stringToLong(this.getParameter(KEY_BILLID));
        if (this.isEdit() && billId > 0) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("occbo_salevolume", billId, "attachmentpanel");
            AttachmentPanel panel = this.getControl(fs_attachmentpanelap);
            panel.bindData(attachments);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the channel and saleorg pickers are narrowed; other fields pass through untouched.
        String fieldName = evt.getProperty().getName();
        List<QFilter> customQFilters = new ArrayList<>(0);
        if (StringUtils.equals(fieldName,"channel")) {
             //初始化开单门店（当前用户有权限的门店）
            List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
            // Limits the channel list to the ids the current user is authorized for.
            QFilter qFilter = new QFilter("id", "in", channelIds);
            customQFilters.add(qFilter);
            F7Utils.addF7Filter(evt, customQFilters);
        } else if (StringUtils.equals(fieldName,"saleorg")) {
            // The sale-org list depends on the chosen channel, so the channel must be picked
            // first; otherwise the picker is cancelled with a message.
            Object oChannel = this.getModel().getValue("channel");
            if (oChannel != null) {
                DynamicObject channel = (DynamicObject) oChannel;
                long channelId = DynamicObjectUtils.getPkValue(channel);
                List<Long> saleOrgIds = CSupplierHelper.getSupplierSaleOrgIdByChannelId(channelId);
                // With no supply relation for the channel, the picker is cancelled rather than
                // opened without a range.
                if(saleOrgIds.size() == 0){
                    evt.setCancel(true);
                    this.getView().showErrorNotification("未获取到开单门店关联的供货关系。");
                    return;
                }
                // The allowed sale-org ids travel to the picker as the "range" custom parameter,
                // not as a query filter.
                Map<String, Object> customParams = evt.getFormShowParameter().getCustomParams();
                customParams.put("range",saleOrgIds);
            }else {
                evt.setCancel(true);
                this.getView().showErrorNotification("请先录入开单门店。");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String ctrlKey = control.getKey();
        // The current row index is read once before dispatch. The add, reduce and serial buttons
        // use it; the scan ignores it.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (ctrlKey) {
            case add:
                this.add(rowIndex);
                break;
            case reduce:
                this.reduce(rowIndex);
                break;
            case scanQRCode:
                callScanQRCode();
                break;
            case btn_serial:
                showScanQRSN(rowIndex);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // Follow-up work runs only after the form-level operation itself succeeds. A null or
        // failed result leaves the form unchanged.
        if (opResult != null && opResult.isSuccess()) {
            switch (opKey) {
                case OP_SELITEM:
                    showSelectItem();
                    break;
                case OP_SAVE:
                    // saveValidator shows its own tip on the first failing rule, so a false result
                    // just skips the save.
                    boolean rlt = saveValidator();
                    if (rlt) {
                        saveBillData();
                    }
                    break;
                case OP_ONEBILL:
                    operateOneBill();
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null return, as when a picker is closed without a choice, is ignored for every action.
        if (returnData == null) {
            return;
        }

        // The action id is the one given to the CloseCallBack when the child form was opened, so
        // it tells which picker returned.
        if (StringUtils.equals(actionId, OP_SELITEM)) {
            itemClosedCallBack(returnData);
        } else if (StringUtils.equals(actionId,P_ocdma_scanqrcode_sn)) {
            scanQRCodeSnCloseCallBack(returnData);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String customKey = e.getKey();
        String value = e.getEventArgs();
        // Two scan sources are handled. The app returns key "callappmethod" with event
        // "scanqrcode" and the code in "qrcode_str"; WeChat returns key "wxscanqrcode" with event
        // "scancode" and the code in "value". Keys and event names are lower-cased first, so case
        // does not matter, and both paths end in scanFillItemEntry.
        if (StringUtils.equals(customKey.toLowerCase(), "callappmethod")) {
            if (StringUtils.equals(eventName.toLowerCase(), "scanqrcode")) {
                Map<String, Object> result = SerializationUtils.fromJsonString(value, Map.class);
                String scanQRCode = CommonUtils.convertObjectToString(result.get("qrcode_str"));
                scanFillItemEntry(scanQRCode);
            }
        } else if(StringUtils.equals(customKey.toLowerCase(), wxScanQRCode)) {
            if(StringUtils.equals(eventName.toLowerCase(), "scancode")){
                JSONObject result = SerializationUtils.fromJsonString(value, JSONObject.class);
                String scanQRCode = CommonUtils.convertObjectToString(result.get("value"));
                scanFillItemEntry(scanQRCode);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Hands the form's status to the parent view when this form closes.
        this.getView().returnDataToParent(this.getView().getFormShowParameter().getStatus());
    }

    /**
     * 增加界面标准F7事件
     *
     * @param form        beforeF7Select监听类
     * @param fieldNames 多个字段名
     */
    @Override
    protected void addF7Listener(BeforeF7SelectListener form, String... fieldNames) {
        // Only BasedataEdit controls get the listener; a field name with no such control on the
        // view yields null and is skipped.
        for (String f7Name : fieldNames) {
            BasedataEdit f7 = this.getView().getControl(f7Name);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    private void scanFillItemEntry(String scanQRCode) {
        // For example, scanning "SN1" while channel 100 is chosen asks CSerialHelper for in-stock
        // serials numbered "SN1" in channel 100 and adds one entry row per returned record.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long channelId = DynamicObjectUtils.getPkValue(dataEntity, "channel");
        JSONObject data = scanQRCode(scanQRCode, channelId);
        // Null means the scanned text was empty or no channel is set, so nothing is shown or
        // added.
        if (data == null) return;
        JSONArray dataArray = data.getJSONArray("data");
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        if (entryColl == null) return;
        // An empty list means the serial is unknown or not in stock for this channel.
        if (dataArray == null || dataArray.isEmpty()) {
            this.getView().showErrorNotification(String.format("序列号“%s”不存在或非在库状态", scanQRCode));
            return;
        }

        for (Object o : dataArray) {
            JSONObject jItem = (JSONObject) o;
            long itemId = jItem.getLong("itemid");
            String serialNo = jItem.getString("serialno");
            // A serial already present on a row with the same item stops the fill with a message,
            // and updateView is not reached.
            if (existSerialNo(itemId, serialNo, entryColl)) {
                this.getView().showErrorNotification(String.format("商品明细序列号“%s”已存在。", serialNo));
                return;
            }
            // Each record's ids are written as primary keys; loadRefence below turns them into
            // full base-data objects.
            DynamicObject entry = entryColl.addNew();
            long materialId = jItem.getLong("material");
            DynamicObjectUtils.setDynamicObjectLPkValue(entry, "material", materialId);
            DynamicObjectUtils.setDynamicObjectLPkValue(entry, "item", itemId);
            long unitId = jItem.getLong("retailunit");
            DynamicObjectUtils.setDynamicObjectLPkValue(entry, "unit", unitId);
            long baseUnitId = jItem.getLong("baseunit");
            DynamicObjectUtils.setDynamicObjectLPkValue(entry, "baseunit", baseUnitId);
            BigDecimal retailPrice = jItem.getBigDecimal("retailprice");
            entry.set("price", retailPrice);
            boolean enableSerial = jItem.getBoolean("enableserial");
            entry.set("enableserial", enableSerial);
            // Serial-specific fields, quantity and stock location are filled only for
            // serial-managed items.
            if (enableSerial) {
                long serialUnitId = jItem.getLong("serialunit");
                DynamicObjectUtils.setDynamicObjectLPkValue(entry, "serialunit", serialUnitId);
                long serialId = jItem.getLong(String.join("", "serial", "id"));
                DynamicObjectUtils.setDynamicObjectLPkValue(entry, "serial", serialId);
                entry.set("serialno", serialNo);
                // Each serial stands for one retail unit. UnitConvertHelper converts that 1 into
                // the material's base unit, for example 1 box into 12 pieces when the material
                // defines that ratio.
                BigDecimal qty = BigDecimal.ONE;
                entry.set("qty", qty);
                BigDecimal baseQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, baseUnitId);
                entry.set("baseqty", baseQty);
                long warehouseId = jItem.getLong("channelstockid");
                DynamicObjectUtils.setDynamicObjectLPkValue(entry, "warehouse", warehouseId);
                long locationId = jItem.getLong("channellocationid");
                DynamicObjectUtils.setDynamicObjectLPkValue(entry, "location", locationId);
            }
            // The quantity is read back from the row so that both the serial and non-serial
            // branches are covered. Amount = qty × retail price, for example 1 × 25.00 = 25.00.
            BigDecimal qty = DynamicObjectUtils.getBigDecimal(entry,"qty");
            entry.set("amount", qty.multiply(retailPrice));
        }
        // Loads the referenced base-data objects for the ids just set, so the refreshed view can
        // show them.
        BusinessDataServiceHelper.loadRefence(entryColl.toArray(), entryColl.getDynamicObjectType());
        this.getView().updateView("entryentity");
    }

    private JSONObject scanQRCode(String serialNo, long channelId) {
        // Only queries when there is scanned text and a positive channel id, filtering to in-stock
        // status.
        if (StringUtils.isNotEmpty(serialNo) && channelId > 0L) {
            return CSerialHelper.getSerialDataByNumber(Collections.singletonList(serialNo), channelId, SnStatusEnum.INSTOCK.getValue());
        }
        return null;
    }

    protected void callScanQRCode() {
        // The command asks the host app to run its scanQRCode method with needResult 1, so the
        // scanned text is returned and later arrives in customEvent.
        Map<String, Object> map = new HashMap<>();
        map.put("method", "scanQRCode");
        Map<String, Object> args = new HashMap<>();
        args.put("needResult", 1);
        map.put("args", args);
        this.getView().executeClientCommand("callAPPApi", new Object[]{map});
    }

    protected void add(int index) {
        // A null row, such as when no row is current, is ignored.
        DynamicObject itemEntry = this.getModel().getEntryRowEntity("entryentity", index);
        if (itemEntry == null) return;
        BigDecimal qty = DynamicObjectUtils.getBigDecimal(itemEntry, "qty");
        // Upper bound of 99,999,999; a quantity exactly at it is not increased.
        BigDecimal maxQty = new BigDecimal(99999999);
        if (qty.compareTo(maxQty) == 0) return;
        // Goes through the model's setValue rather than entry.set, so the change is made through
        // the model for that row index.
        this.getModel().setValue("qty", qty.add(BigDecimal.ONE), index);
    }

    protected void reduce(int index) {
        DynamicObject itemEntry = this.getModel().getEntryRowEntity("entryentity", index);
        if (itemEntry == null) return;
        BigDecimal qty = DynamicObjectUtils.getBigDecimal(itemEntry, "qty");
        // Stops at zero so this button never makes a quantity negative; saveValidator rejects rows
        // whose quantity is zero.
        if (qty.compareTo(BigDecimal.ZERO) == 0) return;
        this.getModel().setValue("qty", qty.subtract(BigDecimal.ONE), index);
    }

    /**
     * @function 新建
     */
    private void createNewBill() {
        // Defaults come from the logged-in customer. Its channel and supply relation are set by id
        // first, then read back as objects so that their related fields can fill the rest of the
        // header.
        DynamicObject loginInfo = B2BUserHelper.getLoginCustomerEntity(false);
        long channelId = DynamicObjectUtils.getLong(loginInfo, "channel");
        long supplyRelationId = DynamicObjectUtils.getLong(loginInfo, "supplierid");
        this.setValue("channel",channelId);
        this.setValue("supplyrelation",supplyRelationId);

        // The value is cast to DynamicObject, relying on the model having resolved the id set
        // above into the channel object.
        Object oChannel = this.getValue("channel");
        if (oChannel != null) {
            DynamicObject channel = (DynamicObject) oChannel;
            // The stock org takes the channel's own sale org, while the header saleorg below comes
            // from the supply relation.
            this.setValue("stockorg",DynamicObjectUtils.getPkValue(channel, "saleorg"));
            this.setValue("parentchannel",DynamicObjectUtils.getPkValue(channel, "parent"));
            this.setValue("up1channel", DynamicObjectUtils.getPkValue(channel, "up1channel"));
            this.setValue("up2channel", DynamicObjectUtils.getPkValue(channel, "up2channel"));
            this.setValue("currency",DynamicObjectUtils.getPkValue(channel, "currency"));
        }
        Object oSupplyRelationAuth= getValue("supplyrelation");
        if (oSupplyRelationAuth != null) {
            DynamicObject supplyRelationAuth= (DynamicObject)oSupplyRelationAuth;
            this.setValue("saleorg",DynamicObjectUtils.getPkValue(supplyRelationAuth, "saleorg"));
        }
        // The business date is the server's current time passed through DateUtil's date
        // formatting.
        this.setValue("bizdate",DateUtil.getDateFormat(TimeServiceHelper.now()));
        // Must run last, because it reads the channel, supply relation and sale org set above.
        setDefaultValue();
    }

    /**
     * @function 设置默认字段值
     */
    private void setDefaultValue() {
        // Copies the seller, department and region from the channel's sale-org entry whose org
        // matches the header saleorg. It returns without changes when the channel or supply
        // relation is missing or no entry matches.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject channel = DynamicObjectUtils.getDynamicObject(dataEntity, "channel");
        if (channel == null) return;
        DynamicObject supplyRelation = DynamicObjectUtils.getDynamicObject(dataEntity, "supplyrelation");
        if (supplyRelation == null) return;
        long saleOrgId = DynamicObjectUtils.getPkValue(dataEntity, "saleorg");

        // 根据营业组织获取有关数据
        DynamicObjectCollection saleOrgColl = DynamicObjectUtils.getDynamicObjectCollection(channel, "slaeorginfo");
        if (saleOrgColl != null && saleOrgColl.size() > 0) {
            // Matches entries on "saleorginfonum" inside the channel collection named
            // "slaeorginfo", exactly as spelled; the first match wins.
            DynamicObject saleOrgEntryItem = saleOrgColl.stream().filter(x -> DynamicObjectUtils.getPkValue(x, "saleorginfonum") == saleOrgId).findFirst().orElse(null);
            if (saleOrgEntryItem != null) {
                this.getView().getModel().setValue("seller",DynamicObjectUtils.getPkValue(saleOrgEntryItem, "saler"));
                long departId = DynamicObjectUtils.getPkValue(saleOrgEntryItem, "department");
                this.getModel().setValue("depart", departId);
                long regionId = SaleOrderBusinessHelper.getRegionidByDepartment(departId);
                // A region id of 0 from the department lookup is stored as null, so the field is
                // cleared instead of pointing at id 0.
                this.getModel().setValue("region",regionId==0?null:regionId);
            }
        }
    }

    private void loadBillData(long billId) {
        // A billId of 0 means the form was just opened and the id comes from its parameter; after
        // a save the caller passes the new id directly.
        if (billId == 0) {
            billId = CommonUtils.stringToLong(this.getParameter(KEY_BILLID));
        }
        // When the bill is missing, the form keeps whatever it already holds and only shows an
        // error.
        if (!QueryServiceHelper.exists("occbo_salevolume", billId)) {
            this.getView().showErrorNotification("单据不存在");
            return;
        }
        // Storing the id in the model lets buildBillData later load and update this same record.
        this.getModel().setValue(KEY_BILLID, billId);
        DynamicObject saleVolumeBill = BusinessDataServiceHelper.loadSingle(billId, "occbo_salevolume");
        setValue("billno", DynamicObjectUtils.getString(saleVolumeBill, "billno"));
        setValue("billtype", DynamicObjectUtils.getPkValue(saleVolumeBill, "billtype"));
        setValue("channel", DynamicObjectUtils.getPkValue(saleVolumeBill, "channel"));
        setValue("parentchannel", DynamicObjectUtils.getPkValue(saleVolumeBill, "parentchannel"));
        setValue("up1channel", DynamicObjectUtils.getPkValue(saleVolumeBill, "up1channel"));
        setValue("up2channel", DynamicObjectUtils.getPkValue(saleVolumeBill, "up2channel"));
        setValue("vipname", DynamicObjectUtils.getString(saleVolumeBill, "vipname"));
        setValue("vipphone", DynamicObjectUtils.getString(saleVolumeBill, "vipphone"));
        setValue("vip", DynamicObjectUtils.getPkValue(saleVolumeBill, "vip"));
        setValue("bizdate", DynamicObjectUtils.getDate(saleVolumeBill, "bizdate"));
        setValue("saleorg", DynamicObjectUtils.getPkValue(saleVolumeBill, "saleorg"));
        setValue("stockorg", DynamicObjectUtils.getPkValue(saleVolumeBill, "stockorg"));
        setValue("currency", DynamicObjectUtils.getPkValue(saleVolumeBill, "currency"));
        setValue("depart", DynamicObjectUtils.getPkValue(saleVolumeBill, "depart"));
        setValue("region", DynamicObjectUtils.getPkValue(saleVolumeBill, "region"));
        setValue("seller", DynamicObjectUtils.getPkValue(saleVolumeBill, "seller"));
        // Copies the mobile extension fields of the stored bill into the form model.
        MobExtendHelper.loadMobExtend(this.getModel(),this.getView().getEntityId(),saleVolumeBill, "occbo_salevolume");

        DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection entryColl = DynamicObjectUtils.getDynamicObjectCollection(saleVolumeBill, "entryentity");
        if (itemEntry != null) {
            // Existing rows are cleared first, so reloading after a save replaces the rows instead
            // of appending duplicates.
            itemEntry.clear();
            if (entryColl == null || entryColl.size() == 0) return;
            for (DynamicObject entry : entryColl) {
                DynamicObject newEntry = itemEntry.addNew();
                DynamicObject item = DynamicObjectUtils.getDynamicObject(entry,"item");
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "item", DynamicObjectUtils.getPkValue(item));
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "material", DynamicObjectUtils.getPkValue(item, "material"));
                // The thumbnail is taken from the item's base data, not from the stored entry.
                newEntry.set("thumbnail",item.get("thumbnail"));
                newEntry.set("price",DynamicObjectUtils.getBigDecimal(entry,"price"));
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "unit", DynamicObjectUtils.getPkValue(entry,"unit"));
                newEntry.set("amount",DynamicObjectUtils.getBigDecimal(entry,"amount"));
                newEntry.set("qty",DynamicObjectUtils.getBigDecimal(entry,"qty"));
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "baseunit", DynamicObjectUtils.getPkValue(entry, "baseunit"));
                newEntry.set("baseqty",DynamicObjectUtils.getBigDecimal(entry,"baseqty"));
                newEntry.set("enableserial",DynamicObjectUtils.getBoolean(entry,"enableserial"));
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "serialunit", DynamicObjectUtils.getPkValue(entry, "serialunit"));
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "serial", DynamicObjectUtils.getPkValue(entry, "serial"));
                newEntry.set("serialno",DynamicObjectUtils.getString(entry,"serialno"));
                // Keeps the stored entry's id on the row so the next save updates that entry
                // instead of inserting a new one.
                newEntry.set(KEY_ENTRYID, DynamicObjectUtils.getPkValue(entry));
                MobExtendHelper.setOrmExtToMobExt(newEntry, entry, this.getView().getEntityId(), "occbo_salevolume");
            }
            // Resolves the id-only references on every rebuilt row before the entry grid is
            // refreshed.
            BusinessDataServiceHelper.loadRefence(itemEntry.toArray(), itemEntry.getDynamicObjectType());
            this.getView().updateView("entryentity");
        }
    }

    private void saveBillData() {
        // buildBillData, as shown, always returns an object, so this guard only matters if it is
        // overridden to return null.
        DynamicObject saleVolumeBill = buildBillData();
        if (saleVolumeBill == null) {
            return;
        }
        OperateOption saveOption = CommonUtils.getOperateOption();
        // Runs the platform save on the rebuilt bill using the default operate option from
        // CommonUtils. On failure the form stays as entered and the errors are shown.
        OperationResult result = OperationServiceHelper.executeOperate(OP_SAVE, "occbo_salevolume",
                new DynamicObject[]{saleVolumeBill}, saveOption);
        if (!result.isSuccess()) {
            showMessage(result);
            return;
        }
        // Only one bill is passed, so the first success id is that bill's id.
        long billId = CommonUtils.stringToLong(result.getSuccessPkIds().get(0));
        // Attachments are uploaded only after the bill id is known, and the reload then makes the
        // form reflect the stored bill and entry ids.
        saveAttachment(billId);
        loadBillData(billId);
        this.getView().showTipNotification("保存成功。");
    }

    private void saveAttachment(long billId) {
        AttachmentPanel att = this.getView().getControl(fs_attachmentpanelap);
        List<Map<String, Object>> attachmentData = att.getAttachmentData();
        // An empty or null panel leaves the stored attachments untouched.
        if (attachmentData != null && !attachmentData.isEmpty()) {
            for (Map<String, Object> map : attachmentData) {
                String url = CommonUtils.convertObjectToString(map.get("url"));
                String fileName = CommonUtils.convertObjectToString(map.get("name"));

                // URLs of this form point at the temporary file cache, so such files are moved to
                // the attachment file service and the entry's URL is replaced before the upload.
                if (url.contains("configKey=redis.serversForCache&id=tempfile")) {
                    url = uploadTempfile(url, fileName);
                    map.put("url", url);
                }

                // Each attachment is stamped with the current user and the current time in
                // milliseconds.
                map.put("creator", UserServiceHelper.getCurrentUserId());
                map.put("modifytime", (new Date()).getTime());
            }

            AttachmentServiceHelper.upload("occbo_salevolume", billId, "attachmentpanel", attachmentData);
        }
    }

    private String uploadTempfile(String url, String fileName) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream = cache.getInputStream(url);
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        // A random UUID without hyphens (32 hex characters) keeps stored file paths distinct even
        // when file names repeat.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, fileName);
        FileItem fileItem = new FileItem(fileName, pathParam, inputStream);
        // Returns the location reported by the attachment file service, which replaces the
        // temporary URL.
        return service.upload(fileItem);
    }

    protected DynamicObject buildBillData() {
        // Takes the form model, including its rows, as the source for the persisted bill.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long billId = DynamicObjectUtils.getLong(dataEntity, KEY_BILLID);
        DynamicObject saleVolumeBill;
        // A new bill is created only in add mode while no id is known. After the first save
        // loadBillData sets billid, so saving again in the same form loads and updates that bill
        // instead of inserting another.
        if (isAddNew() && billId == 0L) {
            saleVolumeBill = BusinessDataServiceHelper.newDynamicObject("occbo_salevolume");
        } else {
            saleVolumeBill = BusinessDataServiceHelper.loadSingle(billId, "occbo_salevolume");
        }
        // The header is built before the rows; the rows then set totalqty and totalamount on the
        // same bill.
        buildHeaderData(saleVolumeBill, dataEntity);
        buildItemEntryData(saleVolumeBill, dataEntity);
        return saleVolumeBill;
    }

    private void operateOneBill() {
        // Builds the bill from the form and saves it with the same option as the plain save path.
        DynamicObject saleVolumeBill = buildBillData();
        OperateOption saveOption = CommonUtils.getOperateOption();
        OperationResult result = OperationServiceHelper.executeOperate(OP_SAVE, "occbo_salevolume",
                new DynamicObject[]{saleVolumeBill}, saveOption);
        if (!result.isSuccess()) {
            showMessage(result);
            return;
        }
        long billId = CommonUtils.stringToLong(result.getSuccessPkIds().get(0));
        loadBillData(billId);
        // After the save the form is marked as editing an existing bill, which is how it stays if
        // submit or audit fails below.
        this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);

        // Submit and audit use the operate option from CommonUtils.getOperateOption(true) with
        // "ishasright" set to true.
        OperateOption option = CommonUtils.getOperateOption(true);
        option.setVariableValue("ishasright", String.valueOf(true));
        // Submit takes the ids that the save succeeded on, and audit takes those that the submit
        // succeeded on. A failure stops the chain, leaving the bill saved or submitted with the
        // errors shown.
        result = OperationServiceHelper.executeOperate("submit", "occbo_salevolume",
                result.getSuccessPkIds().toArray(), option);
        if (!result.isSuccess()) {
            showMessage(result);
            return;
        }
        result = OperationServiceHelper.executeOperate("audit", "occbo_salevolume",
                result.getSuccessPkIds().toArray(), option);
        if (!result.isSuccess()) {
            showMessage(result);
            return;
        }
        // The form closes only when save, submit and audit have all succeeded.
        this.getView().close();
    }

    private boolean saveValidator() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Checks run in order (channel, rows, quantity, serial) and stop at the first failure with
        // a tip message.
        long channelId = DynamicObjectUtils.getPkValue(dataEntity, "channel");
        QFilter qFilter = new QFilter("id", "=", channelId);
        qFilter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // The channel must exist in "ocdbd_channel" and be enabled.
        if (!QueryServiceHelper.exists("ocdbd_channel", qFilter.toArray())) {
            this.getView().showTipNotification("开单门店已禁用或不存在，请重新选择。");
            return false;
        }
        DynamicObjectCollection entryColl = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
        if (entryColl == null || entryColl.isEmpty()) {
            this.getView().showTipNotification("至少要有一条商品明细分录。");
            return false;
        }
        for (int rowIndex = 0; rowIndex < entryColl.size(); rowIndex++) {
            DynamicObject itemEntry = entryColl.get(rowIndex);
            BigDecimal qty = DynamicObjectUtils.getBigDecimal(itemEntry, "qty");
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                // Rows are reported from 1, so the third row (index 2) shows as row 3.
                this.getView().showTipNotification(String.format("第%1$s行商品数量不能为0。", rowIndex + 1));
                return false;
            }
            boolean enableSerial = DynamicObjectUtils.getBoolean(itemEntry, "enableserial");
            // Serial-managed rows must carry a chosen serial, which fillItemEntry leaves empty for
            // picked items.
            if (enableSerial) {
                DynamicObject serial = DynamicObjectUtils.getDynamicObject(itemEntry,"serial");
                if (serial == null) {
                    this.getView().showTipNotification(String.format("第%1$s行商品未录入序列号。", rowIndex + 1));
                    return false;
                }
            }
        }
        return true;
    }

    private void buildHeaderData(DynamicObject saleVolumeBill, DynamicObject dataEntity) {
        // The status is set to "A" on every build, so each save of an existing bill writes "A"
        // again.
        saleVolumeBill.set("billstatus", "A");
        saleVolumeBill.set("billtype", DynamicObjectUtils.get(dataEntity,"billtype"));
        saleVolumeBill.set("channel", DynamicObjectUtils.get(dataEntity,"channel"));
        saleVolumeBill.set("parentchannel", DynamicObjectUtils.get(dataEntity,"parentchannel"));
        saleVolumeBill.set("up1channel", DynamicObjectUtils.get(dataEntity,"up1channel"));
        saleVolumeBill.set("up2channel", DynamicObjectUtils.get(dataEntity,"up2channel"));
        saleVolumeBill.set("vipname",DynamicObjectUtils.get(dataEntity, "vipname"));
        saleVolumeBill.set("vipphone",DynamicObjectUtils.get(dataEntity, "vipphone"));
        saleVolumeBill.set("vip", DynamicObjectUtils.get(dataEntity,"vip"));
        saleVolumeBill.set("depart",DynamicObjectUtils.get(dataEntity, "depart"));
        saleVolumeBill.set("region",DynamicObjectUtils.get(dataEntity, "region"));
        saleVolumeBill.set("seller",DynamicObjectUtils.get(dataEntity, "seller"));
        saleVolumeBill.set("bizdate",DynamicObjectUtils.get(dataEntity, "bizdate"));
        saleVolumeBill.set("saleorg",DynamicObjectUtils.get(dataEntity, "saleorg"));
        saleVolumeBill.set("stockorg",DynamicObjectUtils.get(dataEntity, "stockorg"));
        saleVolumeBill.set("currency",DynamicObjectUtils.get(dataEntity, "currency"));
        saleVolumeBill.set("modifier", DynamicObjectUtils.get(dataEntity,"modifier"));
        saleVolumeBill.set("modifytime", DynamicObjectUtils.get(dataEntity,"modifytime"));
        // Creator and creation time are copied only in add mode, so updates keep the stored
        // values.
        if(isAddNew()){
            saleVolumeBill.set("creator", DynamicObjectUtils.get(dataEntity,"creator"));
            saleVolumeBill.set("createtime", DynamicObjectUtils.get(dataEntity,"createtime"));
        }
        // Copies the form's mobile extension fields into the persisted bill.
        MobExtendHelper.setMobExtToOrmExt(dataEntity, saleVolumeBill, this.getView().getEntityId(), "occbo_salevolume");
    }

    private void buildItemEntryData(DynamicObject saleVolumeBill, DynamicObject dataEntity) {
        // Keeps the stored entries in step with the form rows. For example, with stored entries 11
        // and 12 and form rows carrying entryid 11 and 0: entry 12 is removed, 11 is updated in
        // place, and a new entry is added for the 0 row.
        DynamicObjectCollection itemColl = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"entryentity");
        DynamicObjectCollection newEntryColl = DynamicObjectUtils.getDynamicObjectCollection(saleVolumeBill,"entryentity");
        // Collects the stored-entry ids still referenced by form rows; rows added in the form have
        // no positive id and are left out.
        Set<Long> entryIds = itemColl.stream().filter(x -> DynamicObjectUtils.getLong(x, KEY_ENTRYID) > 0).map(x -> DynamicObjectUtils.getLong(x, KEY_ENTRYID)).collect(Collectors.toSet());
        // Stored entries that no row references any more are dropped, which deletes them when the
        // bill is saved.
        newEntryColl.removeIf(x -> !entryIds.contains(DynamicObjectUtils.getPkValue(x)));
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject itemEntry : itemColl) {
            long entryId = DynamicObjectUtils.getLong(itemEntry, KEY_ENTRYID);
            DynamicObject newEntry;
            // A positive id reuses the stored entry with that primary key; an unmatched id or a
            // new row gets a freshly added entry.
            if (entryId > 0L) {
                if (newEntryColl.stream().anyMatch(x -> DynamicObjectUtils.getPkValue(x) == entryId)) {
                    newEntry = newEntryColl.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == entryId).findFirst().orElse(null);
                    if (newEntry == null) {
                        newEntry = newEntryColl.addNew();
                    }
                } else {
                    newEntry = newEntryColl.addNew();
                }
            } else {
                newEntry = newEntryColl.addNew();
            }
            newEntry.set("material",DynamicObjectUtils.get(itemEntry,"material"));
            newEntry.set("item",DynamicObjectUtils.get(itemEntry,"item"));
            newEntry.set("unit",DynamicObjectUtils.get(itemEntry,"unit"));
            newEntry.set("enableserial",DynamicObjectUtils.get(itemEntry,"enableserial"));
            newEntry.set("serial",DynamicObjectUtils.get(itemEntry,"serial"));
            newEntry.set("serialno",DynamicObjectUtils.get(itemEntry,"serialno"));
            newEntry.set("serialunit",DynamicObjectUtils.get(itemEntry,"serialunit"));
            newEntry.set("baseunit",DynamicObjectUtils.get(itemEntry,"baseunit"));
            BigDecimal qty = DynamicObjectUtils.getBigDecimal(itemEntry,"qty");
            newEntry.set("qty",qty);
            // Totals are running sums of the row values, for example quantities 1 and 2 with
            // amounts 25.00 and 40.00 give totalqty 3 and totalamount 65.00.
            totalQty = totalQty.add(qty);
            newEntry.set("baseqty",DynamicObjectUtils.get(itemEntry,"baseqty"));
            newEntry.set("price",DynamicObjectUtils.get(itemEntry,"price"));
            BigDecimal amount = DynamicObjectUtils.getBigDecimal(itemEntry,"amount");
            newEntry.set("amount",amount);
            totalAmount = totalAmount.add(amount);
            MobExtendHelper.setMobExtToOrmExt(itemEntry, newEntry, this.getView().getEntityId(), "occbo_salevolume");
        }
        saleVolumeBill.set("totalqty", totalQty);
        saleVolumeBill.set("totalamount", totalAmount);
        // Entries are renumbered 1..n in collection order after removals and additions, so seq has
        // no gaps.
        for (int i = 0; i < newEntryColl.size(); i++) {
            DynamicObject newEntry = newEntryColl.get(i);
            newEntry.set("seq", i + 1);
        }
    }

    private void itemClosedCallBack(Object returnData) {
        // The item picker returns an array of selected item ids.
        Object[] selectIds = (Object[])returnData;
        //如果全不选，直接返回。
        if(selectIds.length==0) return;
        QFilter qFilter = new QFilter("id", "in", selectIds);
        String selectFields = "id,material,retailunit,baseunit,enableserial,serialunit,retailprice,thumbnail";
        // Reads only the item fields that fillItemEntry needs, then appends one row per returned
        // item, with no duplicate check.
        DynamicObjectCollection itemColl = QueryServiceHelper.query("ocdbd_iteminfo", selectFields, qFilter.toArray());
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
        for (DynamicObject item : itemColl) {
            DynamicObject newEntry = entryColl.addNew();
            fillItemEntry(newEntry, item);
        }
        // Resolves the references of all rows, new and old, before refreshing the grid.
        BusinessDataServiceHelper.loadRefence(entryColl.toArray(), entryColl.getDynamicObjectType());
        this.getView().updateView("entryentity");
    }

    private void scanQRCodeSnCloseCallBack(Object returnData) {
        // The serial picker returns a map holding the target row and the chosen serial.
        Map<String, Object> mapData = (Map<String, Object>) returnData;
        if (mapData == null || mapData.isEmpty()) {
            return;
        }
        // "seq" is the 0-based row index that showScanQRSN passed in, not the entry's 1-based seq
        // field.
        int rowIndex = (Integer) mapData.get("seq");
        this.setValue("serial", mapData.get("serial"), rowIndex);
        this.setValue("serialno", mapData.get("serialno"), rowIndex);
    }

    private void fillItemEntry(DynamicObject newEntry, DynamicObject item){
        // Each picked item starts as one retail unit at its retail price. The serial unit is set
        // only for serial-managed items, and the serial itself is left for the serial picker.
        DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "item", DynamicObjectUtils.getLong(item,"id"));
        long materialId = DynamicObjectUtils.getLong(item,"material");
        DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "material", materialId);
        long saleUnitId = DynamicObjectUtils.getLong(item,"retailunit");
        DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "unit", saleUnitId);
        long baseUnitId = DynamicObjectUtils.getLong(item,"baseunit");
        DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "baseunit", baseUnitId);
        boolean enableserial = DynamicObjectUtils.getBoolean(item,"enableserial");
        newEntry.set("enableserial", enableserial);
        if(enableserial){
            DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "serialunit", DynamicObjectUtils.getLong(item,"serialunit"));
        }
        BigDecimal qty = BigDecimal.ONE;
        newEntry.set("qty",qty);
        // Converts the single retail unit into the material's base unit for baseqty.
        BigDecimal baseQty = UnitConvertHelper.calculateDestQty(qty, materialId, saleUnitId, baseUnitId);
        newEntry.set("baseqty",baseQty);
        newEntry.set("price",DynamicObjectUtils.getBigDecimal(item,"retailprice"));
        BigDecimal price = DynamicObjectUtils.getBigDecimal(newEntry,"price");
        // Amount = 1 × retail price, for example 1 × 18.50 = 18.50.
        newEntry.set("amount",qty.multiply(price));
        newEntry.set("thumbnail", DynamicObjectUtils.get(item,"thumbnail"));
    }

    /**
     * @function 选择商品
     */
    protected void showSelectItem() {
        // Opens the item picker as a floating form limited to the item ids allowed for this bill,
        // passed as "ids". The OP_SELITEM callback routes the selection to itemClosedCallBack.
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(P_ocdbd_itemmobf7);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        HashMap<String, Object> hashMap = new HashMap<>(2);
        List<Object> marketItemIds = getMarketItemIds();
        hashMap.put("ids", marketItemIds);
        showParameter.setCustomParams(hashMap);
        CloseCallBack closeCallBack = new CloseCallBack(this, OP_SELITEM);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
     }

    protected void showScanQRSN(int rowIndex) {
        // Opens the serial picker for one row, passing the channel, the row's item (0 when there
        // is no row) and the row index, which comes back as "seq".
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId(P_ocdma_scanqrcode_sn);
        long channelId = DynamicObjectUtils.getPkValue(dataEntity, "channel");
        DynamicObject itemEntry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        long itemId = 0;
        if (itemEntry != null) {
            itemId = DynamicObjectUtils.getPkValue(itemEntry, "item");
        }
        mobileFormShowParameter.setCustomParam("channel", channelId);
        mobileFormShowParameter.setCustomParam("item", itemId);
        mobileFormShowParameter.setCustomParam("seq", rowIndex);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Effectively final copy of itemId so the lambda below can use it.
        long finalItemId = itemId;
        // Lists the serial ids already on rows of the same item, matched on the "item_id" field,
        // and passes them as "selected" to the picker.
        List<Long> selectedSerialIds = entryentity.stream()
                .filter(x -> DynamicObjectUtils.getLong(x, String.join("_", "item", "id")) == finalItemId)
                .map(x -> DynamicObjectUtils.getPkValue(x, "serial"))
                .collect(Collectors.toList());
        mobileFormShowParameter.setCustomParam("selected", selectedSerialIds);
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, P_ocdma_scanqrcode_sn));
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * @function 根据客户渠道取商品
     */
    private List<Object> getMarketItemIds() {
        // Allowed items depend on the header sale org, the bill channel and the sale channel of
        // the supply relation.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long saleOrgId = DynamicObjectUtils.getPkValue(dataEntity,"saleorg");
        long channelId = DynamicObjectUtils.getPkValue(dataEntity,"channel");
        DynamicObject supplyRelation = DynamicObjectUtils.getDynamicObject(dataEntity,"supplyrelation");
        long saleChannelId = DynamicObjectUtils.getPkValue(supplyRelation,"salechannel");
        List<QFilter> filters = getItemFilter(saleOrgId, saleChannelId, channelId);
        // Returns at most 99,999 item primary keys.
        return QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo", filters.toArray(new QFilter[0]), null, 99999);

    }

    /**
     * @function 根据销售渠道取商品
     */
    private List<QFilter>getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId){
        // Takes the item filters for the sale org, sale channel and ordering channel from
        // ItemNSaleControlUtil.
        List<QFilter> filters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, saleChannelId, orderChannelId);
        if (filters == null) {
            // With no filters from the utility, the only filter is id = 0, which is meant to match
            // no items, so the picker opens empty.
            filters = Arrays.asList(new QFilter("id", "=", 0L).toArray());
        } else {
            // Combined-goods items are always excluded from the picker.
            filters.add(new QFilter("itemtypeid", "!=", CommonUtils.stringToLong(GoodsTypeEnum.COMBINEGOODS.getValue())));
        }
        return filters;
    }
    //region 数据互斥处理
    private boolean createDataMutex(String billNo, long billId) {
        // An id of 0 returns true without taking a lock.
        if (billId != 0L) {
            List<Map<String, Object>> mutexData = new ArrayList<>();
            // Requests a strict "modify" lock on this bill in the "default_netctrl" group.
            createMutexInfo(billId, mutexData);
            StringBuilder sb = new StringBuilder();
            // try-with-resources closes the mutex handle once the request is made.
            try (DataMutex dataMutex = DataMutex.create()) {
                //批量加锁，返回结果。
                Map<String, Boolean> dataMap = dataMutex.batchrequire(mutexData);
                for (Map.Entry<String, Boolean> mutexItem : dataMap.entrySet()) {
                    // Each entry answered false adds an "edited by someone else" message.
                    if (Boolean.FALSE.equals(mutexItem.getValue())) {
                        sb.append(String.format("单据%s:其他人正在编辑该记录，请稍后再试或联系系统管理员。", billNo));
                    }
                }
            } catch (IOException e) {
                // An IOException is only logged; unless a false entry was already recorded, the
                // method still returns true.
                logger.error(e.getMessage(), e);
            }
            if (sb.length() > 0) {
                this.getView().showErrorNotification("修改失败。".concat(sb.toString()));
                return false;
            }
        }
        return true;
    }

    private void createMutexInfo(long billId, List<Map<String, Object>> mutexData) {
        // The same descriptor is used to acquire and to release, so the release matches the lock
        // taken in createDataMutex.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("dataObjId", CommonUtils.convertObjectToString(billId));
        dataMap.put("entityKey", "occbo_salevolume");
        dataMap.put("operationKey", "modify");
        dataMap.put("groupId", "default_netctrl");
        dataMap.put("isStrict", true);
        mutexData.add(dataMap);
    }
    //endregion

    private void showMessage(OperationResult result) {
        // Shows only the most important group. Operation errors come first, joined by commas.
        // Otherwise validation messages are shown: fatal errors first, then errors, then warnings
        // as a tip. The result's plain message is shown only when none of these exist.
        if (result.isSuccess()) return;
        List<OperateErrorInfo> allError = result.getAllErrorInfo();
        if (!allError.isEmpty()) {
            List<String> allErrorMessageList = new ArrayList<>(1);
            for (OperateErrorInfo error : allError) {
                allErrorMessageList.add(error.getMessage());
            }
            this.getView().showErrorNotification(String.join(",", allErrorMessageList));
            return;
        }

        List<ValidateResult> validResultList = result.getValidateResult().getValidateErrors();
        List<String> fatalErrorMessageList = new ArrayList<>(1);
        List<String> errorMessageList = new ArrayList<>(1);
        List<String> warningMessageList = new ArrayList<>(1);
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
                }
            }
        }
        if (!fatalErrorMessageList.isEmpty()) {
            this.getView().showErrorNotification(String.join(",", fatalErrorMessageList));
        } else if (!errorMessageList.isEmpty()) {
            this.getView().showErrorNotification(String.join(",", errorMessageList));
        } else if (!warningMessageList.isEmpty()) {
            this.getView().showTipNotification(String.join(",", warningMessageList));
        } else if (StringUtils.isNotEmpty(result.getMessage())) {
            this.getView().showErrorNotification(result.getMessage());
        }
    }

    /**
     * @function 返回到单据列表
     */
    private void toBillList() {
        // Closes this form and sends its pending actions to the parent view.
        this.getView().close();
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * @function 序列号是否存在（商品分录中）
     */
    private boolean existSerialNo(long itemId, String serialNo, DynamicObjectCollection entryColl){
        // True when a row has the same item id and the same serial number text; an empty or null
        // collection gives false.
        if(entryColl != null && entryColl.size() > 0) {
            return entryColl.stream().anyMatch(x -> DynamicObjectUtils.getPkValue(x,"item") == itemId && DynamicObjectUtils.getString(x,"serialno").equals(serialNo));
        }
        return false;
    }
    /**
     * 单据数据互斥解锁
     */
    private void mutexBillRelease() {
        // Reads the bill id stored when the lock was taken; an empty cache means this page holds
        // no lock.
        String mutexBillId = this.getView().getPageCache().get(KEY_mutexbillid);
        if (!CommonUtils.isNull(mutexBillId)) {
            long billId = CommonUtils.stringToLong(mutexBillId);
            List<Map<String, Object>> mutexData = new ArrayList<>();
            createMutexInfo(billId, mutexData);
            try (DataMutex dataMutex = DataMutex.create()) {
                // Releases the same strict "modify" lock descriptor that createDataMutex
                // requested.
                dataMutex.batchRelease(mutexData);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
