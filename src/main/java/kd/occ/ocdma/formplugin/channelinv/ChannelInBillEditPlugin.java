/*
 * Drives a mobile edit form for channel inbound bills stored as ococic_channelinbill. Opening the
 * form either copies a stored bill, named by the billid parameter, into the form model, or fills
 * header defaults for a new bill. Rows are added in three ways: through an item picker, by
 * scanning serial codes, or through floating sub-forms for serials and stock details. Item, qty
 * and serial changes fill related row fields. Each row keeps a JSON map, mulserialnumber, of
 * serial number to serial id, and one header text field lists the serials of the focused row.
 * After a successful save the form rows are rebuilt into a stored bill and saved; after instock
 * the bill is also submitted and/or audited, depending on its status.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.returnorder.ReturnOrderBusinessHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.SnStatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.helper.CSerialHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * 渠道入库单
 */
public class ChannelInBillEditPlugin extends OcbaseFormMobPlugin implements BeforeF7SelectListener,
        RowClickEventListener {
    private final static Log log = LogFactory.getLog(ChannelInBillEditPlugin.class);
    /**
     * Bill type ids for which the supply-channel picker lists channels authorized with the
     * supply-organization relation; any other non-zero bill type lists channels with the
     * supply-channel relation.
     */
    private static final Set<Long> BILLTYPE_ORG = new HashSet<Long>(
            Arrays.asList(1028239231052488704L, 1052867209870858240L, 1052867451555168256L));
    /**
     * Keys of controls and operations. btnselectitem, btnselectsn and btnmore also serve as
     * close-callback ids, and op_scanqrcode as a confirm-callback id, so closedCallBack and
     * confirmCallBack can switch on the same constants.
     */
    private static final String btnselectitem = "btnselectitem";
    private static final String btnselectsn = "btnselectsn";
    private static final String op_scanqrcode = "scanqrcode";
    private static final String op_add = "add";
    private static final String op_reduce = "reduce";
    private static final String op_save = "save";
    private static final String op_instock = "instock";
    private static final String btnmore = "btnmore";
    /**
     * Header field set to true in afterCreateNewData when the request's user agent identifies
     * WeChat.
     */
    private static final String ISWX = "iswx";

    /**
     * Button click listeners are registered only outside view mode, so in view mode the item,
     * serial, quantity, save, instock and more buttons raise no click handling. Row clicks and the
     * F7 listeners are registered in every mode.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (!isView()) {
            this.addClickListeners(new String[]{btnselectitem, btnselectsn, op_add, op_reduce, op_save, op_instock, btnmore});
        }
        // A row click refreshes the serial text view for the clicked row.
        this.addRowClickListener(this, new String[]{"billentry"});
        this.addF7Listener(this, new String[]{"inchannelid", "warehouse",
                "supplychannelid", "saleorg", "itemid","supplierid"});
    }

    /**
     * Caches the form status as text under operationStatus, then either loads the stored bill
     * (view or edit) or fills new-bill header defaults (add new).
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 缓存表单的操作状态
        this.getPageCache().put("operationStatus", this.getView().getFormShowParameter().getStatus().toString());
        if (isView() || isEdit()) {
            viewOrder();
        } else if (isAddNew()) {
            initNewBillHead();
        }
        boolean isWx = CommonUtils.isFromWeixin(RequestContext.get().getUserAgent());
        if (isWx) {
            this.setValue(ISWX, true);
        }
    }

    /**
     * Needs a billid parameter naming an existing ococic_channelinbill. Copies the header fields
     * and mobile extension fields, then creates all entry rows in one batch and fills each one.
     * Serial subentries are rebuilt into the row's mulserialnumber map.
     */
    private void viewOrder() {
        Object billid = this.getParameter("billid");
        // Setting id here matters later: saveBill treats a non-zero id as an existing bill and
        // loads it instead of creating a new one.
        this.getModel().setValue("id", billid);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billid, "ococic_channelinbill");
        this.setValue("billno", bill.get("billno"));
        this.setValue("billtypeid", bill.get("billtypeid"));
        this.setValue("inchannelid", bill.get("inchannelid"));
        this.setValue("supplychannelid", bill.get("supplychannelid"));
        this.setValue("supplierid", bill.get("supplierid"));
        this.setValue("org", bill.get("org"));
        this.setValue("saleorg", bill.get("saleorg"));
        this.setValue("settlecurrencyid", bill.get("settlecurrencyid"));
        this.setValue("billstatus", bill.get("billstatus"));
        MobExtendHelper.loadMobExtend(this.getModel(), this.getView().getEntityId(), bill, "ococic_channelinbill");
        Map<String, String> extColsMap = MobExtendHelper.getExtColsMap(this.getView().getEntityId(),
                "ococic_channelinbill");
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
        // With no stored entries the form keeps only the header, and no rows are created.
        if (CollectionUtils.isEmpty(billEntry)) {
            return;
        }
        // rowIndexes[i] is the form row made for stored entry i, so the two collections are walked
        // in step.
        int[] rowIndexes = this.getModel().batchCreateNewEntryRow("billentry", billEntry.size());
        DynamicObjectCollection pageItemData = this.getModel().getEntryEntity("billentry");
        for (int i = 0; i < billEntry.size(); i++) {
            DynamicObject entry = billEntry.get(i);
            int rowIndex = rowIndexes[i];
            this.setValue("itemid", entry.get("itemid"), rowIndex);
            this.setValue("materialid", entry.get("materialid"), rowIndex);
            this.setValue("qty", entry.getBigDecimal("qty"), rowIndex);
            this.setValue("unitid", entry.get("unitid"), rowIndex);
            this.setValue("baseqty", entry.getBigDecimal("baseqty"), rowIndex);
            this.setValue("baseunitid", entry.get("baseunitid"), rowIndex);
            this.setValue("serialqty", entry.getBigDecimal("serialqty"), rowIndex);
            this.setValue("serialunit", entry.get("serialunit"), rowIndex);
            this.setValue("auxptyid", entry.get("auxptyid"), rowIndex);
            this.setValue("assistunitid", entry.get("assistunitid"), rowIndex);
            this.setValue("warehouse", entry.get("warehouse"), rowIndex);
            this.setValue("locationid", entry.get("locationid"), rowIndex);
            this.setValue("stockstatus", entry.get("stockstatus"), rowIndex);
            this.setValue("stocktype", entry.get("stocktype"), rowIndex);
            this.setValue("ownerid", entry.get("ownerid"), rowIndex);
            this.setValue("ownertype", entry.get("ownertype"), rowIndex);
            this.setValue("keeperid", entry.get("keeperid"), rowIndex);
            this.setValue("keepertype", entry.get("keepertype"), rowIndex);
            this.setValue("lotnumber", entry.get("lotnumber"), rowIndex);
            this.setValue("lotnumberid", entry.get("lotnumberid"), rowIndex);
            this.setValue("producedate", entry.get("producedate"), rowIndex);
            this.setValue("expirydate", entry.get("expirydate"), rowIndex);
            this.setValue("projectid", entry.get("projectid"), rowIndex);
            // Reads the item back from the row just filled, to copy its thumbnail.
            DynamicObject itemDynObj = getEntryF7Value("billentry", "itemid", rowIndex);
            if (itemDynObj != null) {
                //缩略图
                this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex);
            }
            //扩展字段
            for (Map.Entry<String, String> extCols : extColsMap.entrySet()) {
                // Each map entry pairs a form field (key) with a stored field (value). The value
                // is copied only when both sides have the property. Row 0 is used as the schema
                // sample, which is safe because at least one row was just created.
                if (pageItemData.get(0).containsProperty(extCols.getKey()) && entry.containsProperty(extCols.getValue())) {
                    this.setValue(extCols.getKey(), entry.get(extCols.getValue()), rowIndex);
                }
            }
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            if (!CollectionUtils.isEmpty(subEntryEntity)) {
                // Example: subentries (SN1, 11) and (SN2, 12) give {"SN1":11,"SN2":12}, with
                // serialnumber SN1 and serialid 11 taken from the first subentry. A repeated
                // serial number keeps only its last id.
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
                // The header text then shows the serials of the last row processed.
                viewIndexSerialNumber(rowIndex);
            }
        }
    }

    /**
     * @Description 获取渠道商授权表ｅｎａｂｌｅ为真的体销组织
     * @param channelId
     */
    private long getChannelAuthorizeSaleOrgId(Long channelId) {
        // Returns the saleorg id of one enabled authorization row whose order channel is
        // channelId, or 0 when there is none.
        long channelSaleOrgId = 0;
        QFilter channelFilter = new QFilter("orderchannel", QCP.equals, channelId);
        channelFilter.and("enable", QCP.equals, "1");
        // 查询字段
        DynamicObject channelSaleOrg = QueryServiceHelper.queryOne("ocdbd_channel_authorize",
                "name,saleorg", channelFilter.toArray());
        if (channelSaleOrg != null) {
            channelSaleOrgId = channelSaleOrg.getLong("saleorg");
        }
        return channelSaleOrgId;
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        int rowIndex = e.getRow();
        viewIndexSerialNumber(rowIndex);
    }

    /**
     * After a bill row is deleted, shows the serials of the row that is now current. A negative
     * index clears the text (see viewIndexSerialNumber).
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "billentry":
                int rowIndex = this.getCurrentRowIndex("billentry");
                viewIndexSerialNumber(rowIndex);
                break;
        }
    }

    /**
     * index is the focused bill row, used by add and reduce. The picker buttons open floating
     * forms whose results return through closedCallBack under the same key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        int index = this.getModel().getEntryCurrentRowIndex("billentry");
        switch (key) {
            case op_add:
                addQty(index);
                break;
            case op_reduce:
                reduceQty(index);
                break;
            case btnselectitem:
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdbd_itemmobf7");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                HashMap<String, Object> hashMap = new HashMap<>(2);
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("billentry");
                // The ids already on the form are sent as selected; the allowed ids come from the
                // item-sale control filter in getMarketItemIds.
                List<Long> list = entryentity.stream().map(r -> r.getLong("itemid_id")).collect(Collectors.toList());
                hashMap.put("selected", list);
                List<Object> marketItemIds = getMarketItemIds();
                hashMap.put("ids", marketItemIds);
                showParameter.setCustomParams(hashMap);
                CloseCallBack closeCallBack = new CloseCallBack(this, btnselectitem);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            // The serial picker gets the focused row's item, unit, qty, current serial map and
            // thumbnail. It returns an updated map.
            case btnselectsn:
                showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdma_channelinbill_sn");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                hashMap = new HashMap<>(5);
                DynamicObject rowEntry = this.getRowInfo("billentry", this.getCurrentRowIndex("billentry"));
                hashMap.put("itemid", rowEntry.getLong("itemid_id"));
                hashMap.put("unitid", rowEntry.getLong("unitid_id"));
                hashMap.put("qty", rowEntry.getBigDecimal("qty"));
                hashMap.put("mulserialnumber", rowEntry.get("mulserialnumber"));
                hashMap.put("thumbnail", rowEntry.get("thumbnail"));
                showParameter.setCustomParams(hashMap);
                closeCallBack = new CloseCallBack(this, btnselectsn);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            // The detail form gets the in-channel id, the row's id and the row's stock attributes,
            // reading the _id variants for base-data fields. The fields it returns are written
            // back in closedCallBack.
            case btnmore:
                showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdma_channelinbill_more");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                hashMap = new HashMap<>(21);
                rowEntry = this.getRowInfo("billentry", this.getCurrentRowIndex("billentry"));
                DynamicObject inchannel = (DynamicObject) this.getValue("inchannelid");
                hashMap.put("inchannelid", DynamicObjectUtils.getPkValue(inchannel));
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
                closeCallBack = new CloseCallBack(this, btnmore);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
        }
    }

    /**
     * Narrows each F7 lookup. The warehouse, supply-channel and sale-org lists all depend on the
     * in-channel, so the latter two cancel with a prompt when no in-channel is chosen. The
     * supplier filter uses in-channel id 0 when none is chosen.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "inchannelid":
                F7Utils.addF7Filter(e, this.getInChannelFilter());
                break;
            case "warehouse":
                // An empty list here, when no in-channel is set, still builds an id-in filter over
                // no ids.
                List<Long> warehouseIds = this.getIdsFromOcocicWareHouse();
                QFilter filter = new QFilter("id", QCP.in, warehouseIds);
                F7Utils.addF7Filter(e, filter);
                break;
            case "supplychannelid":
                if(null==getInChannelObject())
                {
                    this.getView().showMessage("请先选择入库渠道");
                    e.setCancel(true);
                    break;
                }
                QFilter supplyChannelFilter = new QFilter("enable", QCP.equals, "1");
                supplyChannelFilter.and("id", QCP.in, this.getSaleChannelsFromOcdbdChannelAuthorize());
                F7Utils.addF7Filter(e, supplyChannelFilter);
                break;
            case "saleorg":
                if(null==getInChannelObject())
                {
                    this.getView().showMessage("请先选择入库渠道");
                    e.setCancel(true);
                    break;
                }
                QFilter saleOrgFilter = new QFilter("enable", QCP.equals, "1");
                saleOrgFilter.and("id", QCP.in, this.getSaleOrgsFromOcdbdChannelAuthorize());
                F7Utils.addF7Filter(e, saleOrgFilter);
                break;
            case "supplierid":
                QFilter supplierFilter = new QFilter("enable", QCP.equals, Checked.YES.toString());
                supplierFilter.and("orderchannel", QCP.equals, this.getInChannelId());
                F7Utils.addF7Filter(e, supplierFilter);
                break;
        }
    }

    /**
     * Ignores all changes while the inherited triggerChangeEvent flag is false; otherwise routes
     * item, qty and serial changes of a row to their handlers.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!triggerChangeEvent) {
            return;
        }
        String key = e.getProperty().getName();
        int rowIndex = getRowIndex(e);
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
            default:
                // Flex sub-fields of the auxiliary property arrive as keys like "$$auxptyid__x".
                // Splitting on "__" yields "$$auxptyid", and any such change re-saves the flex
                // data to get a new auxptyid for the current row.
                if (key.startsWith("$$") && key.split("__")[0].equals("$$auxptyid")) {
                    getAuxptyId();
                }
                break;
        }
    }

    /**
     * Handles scans from two sources. An app scan sends JSON with qrcode_str; after a successful
     * add it asks to continue, and Yes re-invokes the scan through confirmCallBack. A WeChat scan
     * sends JSON with value and adds the row without asking.
     */
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String value = e.getEventArgs();
        String customKey = e.getKey();
        if (StringUtils.equals(customKey.toLowerCase(), "callappmethod")) {
            if (StringUtils.equals(eventName.toLowerCase(), op_scanqrcode)) {
                Map<String, Object> result = SerializationUtils.fromJsonString(value, Map.class);
                String scanQRCode = CommonUtils.convertObjectToString(result.get("qrcode_str"));
                boolean isAddSuccess = scanFillItemEntry(scanQRCode);
                if (isAddSuccess) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(op_scanqrcode, this);
                    getView().showConfirm("扫码成功，继续？", MessageBoxOptions.YesNo, ConfirmTypes.Default,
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
     * Looks up the scanned serial for the in-channel and rejects codes that are unknown or already
     * in stock. It then builds a key from 15 serial attributes and compares it with the same
     * attributes of every row. On a match, a serial-managed item adds the serial to that row and a
     * non-serial item is rejected as a duplicate. With no match, a new row is added. Returns true
     * only when a row was added or updated.
     */
    private boolean scanFillItemEntry(String scanQRCode) {
        DynamicObject inchannel = (DynamicObject) this.getValue("inchannelid");
        // The new-row warehouse is the in-channel's default return warehouse.
        long channelWarehouseId = ReturnOrderBusinessHelper
                .getDefaultReturnWarehouse(DynamicObjectUtils.getPkValue(inchannel));
        long inchannelid = DynamicObjectUtils.getPkValue(inchannel);
        JSONObject result = scanQRCode(scanQRCode, inchannelid);
        // A null result means an empty code or no in-channel (see scanQRCode); the scan then fails
        // without a message.
        if (result == null) {
            return false;
        }
        JSONArray data = result.getJSONArray("data");
        if (data.isEmpty()) {
            this.getView().showTipNotification(String.format("序列号【%s】在系统中不存在。", scanQRCode));
            return false;
        }
        JSONObject itemJson = (JSONObject) data.get(0);
        String snstatus = itemJson.getString("snstatus");
        if (StringUtils.equals(snstatus, SnStatusEnum.INSTOCK.getValue())) {
            this.getView().showTipNotification(String.format("序列号【%s】不能入库，原因：序列号的状态=在库。", scanQRCode));
            return false;
        }
        boolean enableSerial = itemJson.getBoolean("enableserial");
        String serialNo = itemJson.getString("serialno");
        long serialId = itemJson.getLong("serialid");
        long itemid = itemJson.getLong("itemid");
        //取出序列号属性，并进行比对
        StringBuilder scanBuilder = new StringBuilder();
        scanBuilder.append(itemJson.getLong("itemid"));
        scanBuilder.append(itemJson.getLong("auxptyid"));
        scanBuilder.append(itemJson.getString("lotnum"));
        scanBuilder.append(itemJson.getLong("channelstockid"));
        scanBuilder.append(itemJson.getLong("channellocationid"));
        scanBuilder.append(itemJson.getLong("retailunit"));
        scanBuilder.append(itemJson.getLong("channelstockstatusid"));
        scanBuilder.append(itemJson.getLong("channelstocktypeid"));
        scanBuilder.append(itemJson.getString("keepertype"));
        scanBuilder.append(itemJson.getLong("keeperid"));
        scanBuilder.append(itemJson.getString("ownertype"));
        scanBuilder.append(itemJson.getLong("ownerid"));
        scanBuilder.append(itemJson.getDate("productdate"));
        scanBuilder.append(itemJson.getDate("effectivedate"));
        scanBuilder.append(itemJson.getLong("projectid"));
        String scanKey = scanBuilder.toString();
        //比对数据
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("billentry");
        // Counts rows in iteration order so messages can show the 1-based row number, e.g.
        // rowIndex 2 is reported as row 3.
        int rowIndex = 0;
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
            //有关键字相同的行，继续比对序列号
            if (StringUtils.equals(scanKey, sb.toString())) {
                if (enableSerial) {
                    // A serial number already among the row's map keys is rejected. Otherwise it
                    // is added and the row's qty becomes the new map size.
                    JSONObject snJson = JSONObject.parseObject(entry.getString("mulserialnumber"));
                    if (snJson != null) {
                        if (snJson.containsKey(serialNo)) {
                            this.getView().showTipNotification(String.format("序列号【%s】在第%d行已存在。", serialNo, rowIndex + 1));
                            return false;
                        }
                    }
                    this.updateSerialNumberFields(serialNo, serialId, rowIndex);
                    return true;
                } else {
                    this.getView().showTipNotification(String.format("商品在第%d行已存在。", rowIndex + 1));
                    return false;
                }

            }
            rowIndex++;
        }
        // No row matched, so a new row starts with qty 1, the default return warehouse, and the
        // in-channel as owner and keeper.
        rowIndex = this.getModel().createNewEntryRow("billentry");
        this.setValue("itemid", itemid, rowIndex);
        this.setValue("qty", BigDecimal.ONE, rowIndex);
        this.setValue("warehouse", channelWarehouseId, rowIndex);
        this.setValue("ownerid", inchannel, rowIndex);
        this.setValue("keeperid", inchannel, rowIndex);

        // For a serial-managed item the new row's map holds only the scanned serial, which also
        // becomes the row's first serial.
        if (enableSerial) {
            JSONObject snJson = new JSONObject();
            snJson.put(serialNo, serialId);
            this.setValue("serialid", serialId, rowIndex);
            this.setValue("serialnumber", serialNo, rowIndex);
            this.setValue("mulserialnumber", snJson, rowIndex);
            viewIndexSerialNumber(rowIndex);
        }
        return true;
    }

    /**
     * Adds one serial to a row's map, creating the map when parsing yields null. serialnumber and
     * serialid are filled only while empty, so they keep the row's first serial. qty is set to the
     * map size: a map of 2 plus one new serial gives qty 3. A repeated serial number would
     * overwrite its entry and leave qty unchanged.
     */
    private void updateSerialNumberFields(String serialNo, Object serialId,
                                          int rowIndex) {
        JSONObject snJson = JSONObject.parseObject(String.valueOf(this.getValue("mulserialnumber", rowIndex)));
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
     * Runs only after the form-level save or instock operation reports success. Save writes the
     * stored bill; instock saves and then moves the bill through submit and audit.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            case op_save:
                boolean result = e.getOperationResult().isSuccess();
                if (result) {
                    saveBill();
                }
                break;
            case op_instock:
                result = e.getOperationResult().isSuccess();
                if (result) {
                    submitBill();
                }
                break;
        }
    }

    /**
     * Return data of null, from closing a sub-form without choosing, is ignored for every key.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        switch (key) {
            case btnselectitem:
                // The default delivery warehouse and its default location are looked up once. Each
                // picked item then gets its own row with qty 1, that warehouse and location, and
                // the in-channel as owner and keeper.
                Object[] selectIds = (Object[]) returnData;
                if (selectIds == null || selectIds.length == 0) {
                    return;
                }
                DynamicObject inchannel = (DynamicObject) this.getValue("inchannelid");
                long channelWarehouseId = ReturnOrderBusinessHelper
                        .getDefaultWarehouse(DynamicObjectUtils.getPkValue(inchannel), "isdelivery");
                long channelLocationId = getDefaultLocationId(channelWarehouseId);
                for (Object itemId : selectIds) {
                    int rowIndex = this.getModel().createNewEntryRow("billentry");
                    this.setValue("itemid", itemId, rowIndex);
                    this.setValue("qty", BigDecimal.ONE, rowIndex);
                    this.setValue("warehouse", channelWarehouseId, rowIndex);
                    this.setValue("locationid", channelLocationId, rowIndex);
                    this.setValue("ownerid", inchannel, rowIndex);
                    this.setValue("keeperid", inchannel, rowIndex);
                }
                break;
            // The picker returns a serial-to-id map. The first entry in iteration order with an id
            // above 0 becomes the row's serialid and serialnumber; if no id is positive, the last
            // entry's values remain. Example: {"A":0,"B":7} gives serialid 7, serialnumber B and
            // qty 2. A null map writes serialid 0, an empty serial number and a null map, and
            // leaves qty as it was.
            case btnselectsn:
                JSONObject snJson = JSONObject.parseObject(String.valueOf(returnData));
                int rowIndex = this.getCurrentRowIndex("billentry");
                long serialid = 0;
                String serialnumber = "";
                if (snJson != null) {
                    Set<Map.Entry<String, Object>> snNumbers = snJson.entrySet();
                    for (Map.Entry<String, Object> entry : snNumbers) {
                        // Each value is parsed as a long from its text, so a non-numeric id throws
                        // NumberFormatException.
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
                // The returned fields go to the row that is current when the detail form closes.
                JSONObject resultJson = JSONObject.parseObject(String.valueOf(returnData));
                rowIndex = this.getCurrentRowIndex("billentry");
                this.setValue("auxptyid", resultJson.get("auxptyid"), rowIndex);
                this.setValue("warehouse", resultJson.get("warehouse"), rowIndex);
                this.setValue("locationid", resultJson.get("locationid"), rowIndex);
                this.setValue("lotnumber", resultJson.get("lotnumber"), rowIndex);
                this.setValue("lotnumberid", resultJson.get("lotnumberid"), rowIndex);
                this.setValue("producedate", resultJson.get("producedate"), rowIndex);
                this.setValue("expirydate", resultJson.get("expirydate"), rowIndex);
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
     * Does nothing on No. Yes on the scan prompt re-invokes the scan operation, so scanning
     * repeats until the user answers No or a scan fails and no prompt is shown.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
            return;
        }
        switch (callBackId) {
            case op_scanqrcode:
                this.getView().invokeOperation(op_scanqrcode);
                break;
        }
    }

    /**
     * Queries serial data only for a non-empty code and a positive channel id; any other input
     * returns null.
     */
    private JSONObject scanQRCode(String scanQRCode, long channelId) {
        if (StringUtils.isNotEmpty(scanQRCode) && channelId > 0) {
            return CSerialHelper.getSerialDataByNumber(Collections.singletonList(scanQRCode), channelId);
        }
        return null;
    }

    /**
     * Saves first so that id and billstatus reflect the stored bill. When the save stops on a
     * check or fails, nothing is submitted.
     */
    private void submitBill() {
        boolean saved = saveBill();
        // Read after saveBill because saveBill writes the stored primary key into id, which a new
        // bill has only then.
        long billid = Long.parseLong(String.valueOf(this.getValue("id")));
        if (saved && billid > 0) {
            Object[] objectIds = new Object[]{billid};
            OperateOption option = CommonUtils.getOperateOption();
            OperationResult result = null;
            // The stored status picks the path: A runs submit then audit, B runs audit only, and
            // any other status runs nothing. The form status is advanced after each successful
            // step, so a failed audit after a submit leaves B, and the next instock only audits.
            String billstatus = String.valueOf(this.getValue("billstatus"));
            switch (billstatus) {
                case "A":
                    result = OperationServiceHelper.executeOperate("submit", "ococic_channelinbill",
                            objectIds, option);
                    if (!result.isSuccess()) {
                        showMessage(result, false);
                        break;
                    }
                    this.setValue("billstatus", "B");
                    result = OperationServiceHelper.executeOperate("audit", "ococic_channelinbill",
                            objectIds, option);
                    if (!result.isSuccess()) {
                        showMessage(result, false);
                        break;
                    }
                    this.setValue("billstatus", "C");
                    break;
                case "B":
                    result = OperationServiceHelper.executeOperate("audit", "ococic_channelinbill",
                            objectIds, option);
                    if (!result.isSuccess()) {
                        showMessage(result, false);
                        break;
                    }
                    this.setValue("billstatus", "C");
                    break;
            }
        }
        // Reset to "0" on every path, whether or not the save, submit or audit succeeded.
        this.getPageCache().put("nextsubmittime", "0");
    }

    /**
     * Writes the form into a stored bill and saves it through the save operation. An id of 0 means
     * a new bill with status A and the current user as creator. Answers whether it was saved.
     */
    private boolean saveBill() {
        // An id of 0 means the form holds a bill not yet stored.
        long billid = Long.parseLong(String.valueOf(this.getValue("id")));
        DynamicObject bill = null;
        BigDecimal sumqty = BigDecimal.ZERO;
        if (billid == 0) {
            bill = BusinessDataServiceHelper.newDynamicObject("ococic_channelinbill");
            bill.set("creator", UserUtil.getUserInfo());
            bill.set("billstatus", "A");
        } else {
            bill = BusinessDataServiceHelper.loadSingle(billid, "ococic_channelinbill");
            // Copies the stored status into the form so that submitBill chooses its path from the
            // current stored state.
            this.setValue("billstatus", bill.getString("billstatus"));
        }
        bill.set("billno", this.getValue("billno"));
        bill.set("billtypeid", this.getValue("billtypeid"));
        bill.set("inway", this.getValue("inway"));
        bill.set("inchannelid", this.getValue("inchannelid"));
        bill.set("org", this.getValue("org"));
        bill.set("saleorg", this.getValue("saleorg"));

        bill.set("supplychannelid", this.getValue("supplychannelid"));
        bill.set("supplierid", this.getValue("supplierid"));

        bill.set("intype", this.getValue("intype"));
        bill.set("instocktime", this.getValue("instocktime"));
        bill.set("settlecurrencyid", this.getValue("settlecurrencyid"));
        MobExtendHelper.setMobExtToOrmExt(this.getModel().getDataEntity(), bill, this.getView().getEntityId(),
                "ococic_channelinbill");
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("billentry");
        // Stored rows are cleared and rebuilt from the form rows, so rows removed on the form
        // disappear and serial subentries are recreated.
        entryEntity.clear();
        DynamicObjectCollection mobEntryEntity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("billentry");
        // Validation failures return before the save operation runs, so nothing is stored.
        if (CollectionUtils.isEmpty(mobEntryEntity)) {
            this.getView().showTipNotification("商品明细不能为空。");
            return false;
        }
        // seq is the 1-based row number used in messages.
        int seq = 0;
        for (DynamicObject mobEntry : mobEntryEntity) {
            seq++;
            DynamicObject item = mobEntry.getDynamicObject("itemid");
            if (item == null) {
                this.getView().showTipNotification("商品不能为空。");
                return false;
            }
            BigDecimal serialqty = mobEntry.getBigDecimal("serialqty");
            BigDecimal qty = mobEntry.getBigDecimal("qty");
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(
                        String.format("第%d行商品数量不能为0。", seq));
                return false;
            }
            // Example: rows with qty 1 and 3 give sumqty 4, which is written to the header before
            // saving.
            sumqty = sumqty.add(qty);
            DynamicObject entry = entryEntity.addNew();
            entry.set("materialid", mobEntry.get("materialid"));
            entry.set("itemid", item);
            entry.set("unitid", mobEntry.get("unitid"));
            entry.set("auxptyid", mobEntry.get("auxptyid"));
            entry.set("assistunitid", mobEntry.get("assistunitid"));
            entry.set("warehouse", mobEntry.get("warehouse"));
            entry.set("locationid", mobEntry.get("locationid"));
            entry.set("qty", qty);

            entry.set("baseunitid", mobEntry.get("baseunitid"));
            entry.set("baseqty", mobEntry.get("baseqty"));

            entry.set("serialqty", serialqty);
            entry.set("serialunit", mobEntry.get("serialunit"));
            entry.set("stockstatus", mobEntry.get("stockstatus"));
            entry.set("stocktype", mobEntry.get("stocktype"));
            entry.set("ownerid", mobEntry.get("ownerid"));
            entry.set("ownertype", mobEntry.get("ownertype"));
            entry.set("keeperid", mobEntry.get("keeperid"));
            entry.set("keepertype", mobEntry.get("keepertype"));
            entry.set("lotnumber", mobEntry.get("lotnumber"));
            entry.set("lotnumberid", mobEntry.get("lotnumberid"));
            entry.set("producedate", mobEntry.get("producedate"));
            entry.set("expirydate", mobEntry.get("expirydate"));
            entry.set("projectid", mobEntry.get("projectid"));
            MobExtendHelper.setMobExtToOrmExt(mobEntry, entry, this.getView().getEntityId(),
                    "ococic_channelinbill");
            // For serial-managed items, the serialqty derived from qty decides how subentries are
            // built. Exactly 1 uses the row's serialid and serialnumber. Above 1 requires the map
            // size to equal serialqty.intValue(); for example, serialqty 3 with a map of 2 serials
            // is rejected. Zero or less is rejected.
            boolean enableserial = item.getBoolean("enableserial");
            if (enableserial) {
                String serialnumber = mobEntry.getString("serialnumber");
                if (StringUtils.isEmpty(serialnumber)) {
                    this.getView().showTipNotification(
                            String.format("第%d行商品已启用序列号管理，序列号必录。", seq));
                    return false;
                }
                if (serialqty.compareTo(BigDecimal.ONE) == 0) {
                    DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                    DynamicObject subEntry = subentryentity.addNew();
                    // The single-serial case sets the serial base-data object; the multi-serial
                    // case sets serialid_id directly from the map's id values.
                    subEntry.set("serialid", mobEntry.get("serialid"));
                    subEntry.set("serialnumber", serialnumber);
                } else if (serialqty.compareTo(BigDecimal.ONE) > 0) {
                    JSONObject snJson = JSONObject.parseObject(mobEntry.getString("mulserialnumber"));
                    if (snJson == null || serialqty.intValue() != snJson.size()) {
                        this.getView().showTipNotification(String.format("第%d行商品序列号数量和序列号条数不一致。", seq));
                        return false;
                    }
                    DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                    if (snJson != null) {
                        Set<Map.Entry<String, Object>> snNumbers = snJson.entrySet();
                        for (Map.Entry<String, Object> snEntry : snNumbers) {
                            DynamicObject subEntry = subentryentity.addNew();
                            subEntry.set("serialid_id", snEntry.getValue());
                            subEntry.set("serialnumber", snEntry.getKey());
                        }
                    }
                } else {
                    this.getView().showTipNotification(String.format("第%d行商品序列号数量必录。", seq));
                    return false;
                }
            }
        }
        bill.set("sumqty", sumqty);
        OperateOption saveOption = CommonUtils.getOperateOption();
        OperationResult result = OperationServiceHelper.executeOperate("save", "ococic_channelinbill",
                new DynamicObject[]{bill}, saveOption);
        // id and billno are written back on either outcome. The return value alone tells the
        // caller whether the save operation succeeded.
        if (!result.isSuccess()) {
            showMessage(result, false);
        }
        this.setValue("id", bill.getPkValue());
        this.setValue("billno", bill.getString("billno"));
        return result.isSuccess();
    }

    /**
     * Joins the serial numbers of one row's map with CRLF into the header field viewserialnumber,
     * in key-set order. Example: {"SN1":..,"SN2":..} shows "SN1\r\nSN2". A negative row index or a
     * map that parses to null clears the text.
     */
    private void viewIndexSerialNumber(int rowIndex) {
        StringBuilder sb = new StringBuilder();

        if (rowIndex >= 0) {
            JSONObject snJson = JSONObject.parseObject(String.valueOf(this.getValue("mulserialnumber", rowIndex)));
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
     * Fills a new bill's header. The in-channel must be set first, because it is read back as an
     * object for org and currency. Sale org comes from the channel's enabled authorization and is
     * 0 when there is none.
     */
    private void initNewBillHead() {
        long channelId = getChannelId();
        this.setValue("inchannelid", channelId);
        long saleOrgId = getChannelAuthorizeSaleOrgId(channelId);
        this.setValue("saleorg", saleOrgId);
        DynamicObject inchannel = (DynamicObject) this.getValue("inchannelid");
        this.setValue("org", DynamicObjectUtils.getPkValue(inchannel, "saleorg"));
        this.setValue("settlecurrencyid", DynamicObjectUtils.getPkValue(inchannel, "currency"));
        this.setValue("billstatus", "A");
    }

    /**
     * Saves the flex data currently in the auxptyid control through FlexService, writes the
     * returned id into the current bill row and returns that id.
     */
    private long getAuxptyId() {
        FlexEdit flexEdit = this.getControl("auxptyid");
        IDataModel flexModel = flexEdit.getFlexModel();
        DynamicObject dataEntity = flexModel.getDataEntity();
        MainEntityType dataEntityType = flexModel.getDataEntityType();
        //数据存储
        FlexEntireData flexEntireData = new FlexEntireData();
        flexEntireData.setFlexData(dataEntityType, dataEntity);
        long id = FlexService.saveFlexData(dataEntityType, flexEntireData);
        setValue("auxptyid", id, this.getCurrentRowIndex("billentry"));
        return id;
    }

    /**
     * 渠道标识
     */
    private long getChannelId() {
        // A channelId in the parent view's page cache takes priority over the login channel; a
        // non-numeric cached value throws on parsing.
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();
        String cacheChannelId = parentPageCache.get("channelId");
        long channelId = 0;
        if (cacheChannelId != null) {
            channelId = Long.parseLong(cacheChannelId);
        } else {
            channelId = B2BUserHelper.getLoginChannelId();
        }
        return channelId;
    }

    /**
     * A null qty counts as 0, so the first press gives 1, and 2 becomes 3.
     */
    protected void addQty(int index) {
        Object qtyObj = this.getModel().getValue("qty", index);
        BigDecimal qty = qtyObj == null ? BigDecimal.ZERO : (BigDecimal) qtyObj;
        BigDecimal newQty = qty.add(BigDecimal.ONE);
        this.getModel().setValue("qty", newQty, index);
    }

    /**
     * Never goes below zero: 1 becomes 0, and 0 stays 0. saveBill rejects a zero qty, so a row
     * reduced to zero must be raised or deleted before saving.
     */
    protected void reduceQty(int index) {
        Object qtyObj = this.getModel().getValue("qty", index);
        BigDecimal qty = qtyObj == null ? BigDecimal.ZERO : (BigDecimal) qtyObj;
        BigDecimal newQty = qty.subtract(BigDecimal.ONE);
        if (newQty.compareTo(BigDecimal.ZERO) < 0) {
            newQty = BigDecimal.ZERO;
        }
        this.getModel().setValue("qty", newQty, index);
    }

    /**
     * Copies the item's material, order unit (as the row unit), base, serial and assist units, and
     * thumbnail into the row; a cleared item clears them all. Ends with triggerChangeEvent true so
     * propertyChanged keeps handling later changes.
     */
    private void itemidValueChanged(int rowIndex) {
        DynamicObject itemDynObj = getEntryF7Value("billentry", "itemid", rowIndex);

        DynamicObject material = null;
        DynamicObject orderunit = null;
        DynamicObject baseunit = null;
        DynamicObject serialunit = null;
        DynamicObject assistunit = null;
        Object thumbnail = null;

        //商品不为空才需要赋值操作
        if (itemDynObj != null) {

            // 物料编码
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

    /**
     * Derives baseqty and serialqty from qty through the material's unit conversion. For example,
     * if one order unit converts to 12 base units, qty 2 gives baseqty 24. serialqty is the value
     * saveBill checks against the number of serials.
     */
    private void qtyValueChanged(int rowIndex) {
        DynamicObject rowEntry = this.getRowInfo("billentry", rowIndex);
        long materialId = DynamicObjectUtils.getPkValue(rowEntry, "materialid");
        long unitId = DynamicObjectUtils.getPkValue(rowEntry, "unitid");
        long baseUnitId = DynamicObjectUtils.getPkValue(rowEntry, "baseunitid");
        long serialunitId = DynamicObjectUtils.getPkValue(rowEntry, "serialunit");
        BigDecimal qty = (BigDecimal) this.getValue("qty", rowIndex);
        BigDecimal baseQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, baseUnitId);
        BigDecimal serialQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, serialunitId);
        this.setValue("baseqty", baseQty, rowIndex);
        this.setValue("serialqty", serialQty, rowIndex);
        triggerChangeEvent = true;
    }

    /**
     * Copies the chosen serial's lot, dates, project, owner and keeper, auxiliary property, stock
     * type and status, and warehouse and location into the row. The pairing is the same as in the
     * scan key (e.g. channelstockid to warehouse). A cleared serial resets the strings to empty
     * and the objects and dates to null.
     */
    private void serialidValueChanged(int rowIndex) {
        DynamicObject serialDynObj = getEntryF7Value("billentry", "serialid", rowIndex);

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

        //序列号不为空才需要赋值操作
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
     * Reads the header org, in-channel and supply-channel ids through their _id fields and passes
     * them, in that order, as the sale org, sale channel and order channel of the item filter.
     * Returns up to 99999 item primary keys for the picker.
     */
    private List<Object> getMarketItemIds() {
        long orgid = (long) this.getModel().getValue(String.join("_", "org", "id"));
        long inchannelid = (long) this.getModel().getValue(String.join("_", "inchannelid",
                "id"));
        long supplychannelid = (long) this.getModel().getValue(String.join("_", "supplychannelid",
                "id"));
        List<QFilter> filters = getItemFilter(orgid, inchannelid, supplychannelid);
        return QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo",
                filters.toArray(new QFilter[filters.size()]), null, 99999);
    }

    /**
     * When the item-sale control utility returns null, only the filter id = 0 is used. Otherwise
     * combination goods are excluded by adding an item-type filter to the returned list.
     */
    private List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId) {
        List<QFilter> filters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId,
                saleChannelId, orderChannelId);
        if (filters == null) {
            filters = Arrays.asList(new QFilter("id", QCP.equals, 0L).toArray());
        } else {
            filters.add(new QFilter("itemtypeid", QCP.not_equals,
                    Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())));
        }
        return filters;
    }

    /**
     * <p>入库渠道过滤：
     * <p>非内部组织 isinnerorg=false
     * <p>状态=C，已启用
     * <p>渠道功能有=003
     * <p>当前用户授权的渠道
     * <p>存货控制方式 invcontrolmode=A
     */
    private QFilter getInChannelFilter() {
        QFilter qFilter = new QFilter("isinnerorg", QCP.equals, Boolean.FALSE);
        qFilter.and("status", QCP.equals, "C");
        qFilter.and("enable", QCP.equals, Boolean.TRUE);
        qFilter.and("channelfunctions.fbasedataid.number", QCP.equals, "003");
        // Adds the current user's channel authorization to the fixed status, function and
        // inventory-control conditions.
        qFilter.and(CUserHelper.getAuthorizedChannelFilter());
        qFilter.and("invcontrolmode", QCP.equals, "A");
        return qFilter;
    }

    /**
     * <p>仓库过滤：所属渠道=入库单的入库渠道
     * <p>仓库状态=C
     * <p>仓库可用
     */
    private List<Long> getIdsFromOcocicWareHouse() {
        List<Long> ids = new ArrayList<>();
        DynamicObject inchannel = (DynamicObject) this.getValue("inchannelid");
        long channelId = DynamicObjectUtils.getPkValue(inchannel);
        // Without an in-channel no warehouse query runs, and the F7 receives an empty id list.
        if (channelId == 0) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("ownerchannelid", QCP.equals, channelId);
        filter.and("status", QCP.equals, "C");
        filter.and("enable", QCP.equals, "1");
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_warehouse", "id", filter.toArray());
        if (result != null && result.length > 0) {
            for (DynamicObject dynamicobject : result) {
                ids.add(dynamicobject.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * <p>供货渠道过滤：渠道授权表中订货渠道为入库渠道且已启用的销售渠道
     * <p>单据类型属于 BILLTYPE_ORG 时供货关系为供货组织，否则为供货渠道
     */
    private List<Long> getSaleChannelsFromOcdbdChannelAuthorize() {
        QFilter filter = new QFilter("enable", QCP.equals, Checked.YES.toString());
        filter.and("orderchannel", QCP.equals, this.getInChannelId());
        // Without a bill type the user is prompted and no channels are returned, because the
        // supply relation to match depends on the bill type.
        long billTypeId = (long) this.getModel().getValue("billtypeid_id");
        if (billTypeId == 0) {
            this.getView().showTipNotification("请先选择单据类型。");
            return new ArrayList<>(0);
        }
        if (BILLTYPE_ORG.contains(billTypeId)) {
            filter.and(new QFilter("supplyrelation", QCP.equals, ChannelSupplyRelation.SUPPLY_ORG.getValue()));
        } else {
            filter.and(new QFilter("supplyrelation", QCP.equals, ChannelSupplyRelation.SUPPLY_CHANNEL.getValue()));
        }
        List<Long> ids = new ArrayList<>();
        DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "salechannel",
                new QFilter[]{filter});
        if (result != null && result.length > 0) {
            for (DynamicObject dynamicobject : result) {
                // The returned sale-channel ids become the id-in filter of the supply-channel F7.
                ids.add(dynamicobject.getLong("salechannel.id"));
            }
        }
        return ids;
    }

    /**
     * <p>授权组织过滤：只能选择当前入库渠道授权的销售组织
     * <p>入库渠道为空时报错
     */
    private List<Long> getSaleOrgsFromOcdbdChannelAuthorize() {
        List<Long> ids = new ArrayList<>();
        // Throws rather than returning an empty list when no in-channel is set. Every
        // authorization row for the channel counts here; the saleorg F7 applies its own enable
        // filter to the organizations.
        long channelId = getInChannelId();
        if (channelId <= 0) {
            throw new KDBizException("入库渠道不能为空。");
        }
        QFilter customerFilter = new QFilter("orderchannel", QCP.equals, channelId);
        DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "saleorg",
                new QFilter[]{customerFilter});
        if (result != null && result.length > 0) {
            for (DynamicObject dynamicobject : result) {
                ids.add(dynamicobject.getLong("saleorg.id"));
            }
        }
        return ids;
    }

    private DynamicObject getInChannelObject() {
        return getF7Value("inchannelid");
    }

    private long getInChannelId() {
        Object obj = getF7PKValue("inchannelid");
        // Returns 0 when no in-channel is chosen, so callers compare against 0 rather than null.
        return obj == null ? 0 : (long) obj;
    }

    /**
     * Returns 0 for a non-positive warehouse id or a warehouse without location management.
     * Otherwise it returns the id of an enabled default location of that warehouse.
     */
    private long getDefaultLocationId(long channelWarehouseId) {
        if (channelWarehouseId <= 0) {
            return 0;
        }
        long channelLocationId = 0;
        // 仓库是否开启货位参数 开启则查询货位是否有默认货位
        QFilter qFilter = new QFilter("id", QCP.equals, channelWarehouseId);
        DynamicObject warehouse = QueryServiceHelper.queryOne("ococic_warehouse",
                "enablelocation", qFilter.toArray());
        boolean enableLocation = DynamicObjectUtils.getBoolean(warehouse, "enablelocation");
        if (enableLocation) {
            QFilter filter = new QFilter("warehouseid", QCP.equals, channelWarehouseId);
            // 是否默认
            filter.and("isdefault", QCP.equals, true);
            // 可用
            filter.and("enable", QCP.equals, "1");
            DynamicObject location = QueryServiceHelper.queryOne("ococic_location",
                    "id", filter.toArray());
            channelLocationId = DynamicObjectUtils.getLong(location, "id");
        }
        return channelLocationId;
    }

    /**
     * Does nothing for a successful result. General error infos are all joined with commas and
     * shown. Otherwise the validation errors are grouped by level and only the highest non-empty
     * group is shown: fatal, then error. Warnings lead to an OK/Cancel confirm only when isSubmit
     * is true; with false, as in every call here, warnings alone show nothing.
     */
    private void showMessage(OperationResult result, boolean isSubmit) {
        if (result.isSuccess()) {
            return;
        }

        List<OperateErrorInfo> allError = result.getAllErrorInfo();
        if (!allError.isEmpty()) {
            List<String> allErrorMessageList = new ArrayList<>(1);
            for (OperateErrorInfo error : allError) {
                allErrorMessageList.add(error.getMessage());
            }
            this.getView().showErrorNotification(String.join(",", allErrorMessageList));
        } else {
            List<ValidateResult> validResultList = result.getValidateResult().getValidateErrors();
            List<String> fatalErrorMessageList = new ArrayList<>(1);
            List<String> errorMessageList = new ArrayList<>(1);
            List<String> warningMessageList = new ArrayList<>(1);
            ErrorLevel errorLevel;
            for (ValidateResult validation : validResultList) {
                List<OperateErrorInfo> allErrorInfo = validation.getAllErrorInfo();
                for (OperateErrorInfo errorInfo : allErrorInfo) {
                    errorLevel = errorInfo.getLevel();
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
                        default:
                            break;
                    }
                }
            }
            if (!fatalErrorMessageList.isEmpty()) {
                this.getView().showErrorNotification(String.join(",", fatalErrorMessageList));
            } else if (!errorMessageList.isEmpty()) {
                this.getView().showErrorNotification(String.join(",", errorMessageList));
            } else if (!warningMessageList.isEmpty() && isSubmit) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submitConfirmCallBack", this);
                // The confirm text puts the operation's own message first, then the joined
                // warnings.
                String message = MessageFormat.format("{0} - {1}", result.getMessage(),
                        String.join(",", warningMessageList));
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
            }
        }
    }
}
