/*
 * Builds and drives a mobile form for signing for delivered goods. On creation, and again when the
 * search text changes or is cancelled, it clears the entry rows and rebuilds them from the
 * delivery records found by the deliveryid or orderId custom parameter, keeping only lines with
 * quantity left to sign. Each row starts with that remaining quantity as both its sign quantity
 * and its maximum, plus a default warehouse and location from a channel service. Buttons and
 * property changes then adjust the sign, auxiliary and refuse quantities within that maximum, and
 * serial-tracked rows take their quantity from a floating serial selection form. The sign button
 * validates the selected rows, copies their values onto the loaded delivery records, runs the
 * "sign" operation and rebuilds the rows.
 */
package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.util.BigDecimalUtil;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocepfp.common.util.DateUtil;
import kd.occ.ocepfp.common.util.StringUtil;

/**
 * 发货单签收窗口 表单界面插件
 */
public class SaleOrderSignPlugin extends OcdmaFormMobPlugin
        implements MobileSearchTextChangeListener, MobileSearchCancelListener, RowClickEventListener, BeforeF7SelectListener {
    /** 查询字段 */
    private static final String selectField = String.join(",", "id", "billno", "deliverdate", "settlecurrency",
            String.join(".", "deliverydetail", "id"), String.join(".", "deliverydetail", "item"),
            String.join(".", "deliverydetail", "taxprice"), String.join(".", "deliverydetail", "amountandtax"),
            String.join(".", "deliverydetail", "unit"), String.join(".", "deliverydetail", "unit", "name"),
            String.join(".", "deliverydetail", "assistunit"), String.join(".", "deliverydetail", "deliverqty"),
            String.join(".", "deliverydetail", "deliverbaseqty"), String.join(".", "deliverydetail", "deliverassitqty"),
            String.join(".", "deliverydetail", "mainbillentryid"), String.join(".", "deliverydetail", "mainbillnumber"),
            String.join(".", "deliverydetail", "mainbillid"),String.join(".", "deliverydetail", "refuseqty"),
            String.join(".", "deliverydetail", "signqty"), String.join(".", "deliverydetail", "orderchannelid"),
            String.join(".", "deliverydetail", "material"));

    /** 金额取位 */
    private static final int amtPrecision = 2;

    /** 签收明细分录 */
    private static final String ENTRYENTITY = "entryentity";

    /** 选择仓库操作区 */
    private static final String WAREHOUSE_PANEL = "warehousepanel";

    /** 选择仓位操作区 */
    private static final String LOCATION_PANEL = "locationpanel";

    /** 仓库控件标识 */
    private static final String WAREHOUSE = "warehouseid";

    /** 仓位控件标识 */
    private static final String LOCATION = "locationid";

    /** 签收数量加一按钮 */
    private static final String SIGN_ADD = "sign_add";

    /** 签收数量减一按钮 */
    private static final String SIGN_REDUCE = "sign_reduce";

    /** 辅助签收数量加一按钮 */
    private static final String AUXSIGN_ADD = "auxsign_add";

    /** 辅助签收数量减一按钮 */
    private static final String AUXSIGN_REDUCE = "auxsign_reduce";

    /** 签收数量文本 */
    private static final String SIGN_QTY = "signqty";

    /** 辅助签收数量文本 */
    private static final String AUXQTY = "auxqty";

    /** 拒收数量加一按钮 */
    private static final String REFUSE_ADD = "refuse_add";

    /** 拒收数量减一按钮 */
    private static final String REFUSE_REDUCE = "refuse_reduce";

    /** 拒收数量文本 */
    private static final String REFUSE_QTY = "refuseqty";


    /** 全选 */
    private static final String SELECT_ALL = "selectall";

    /** 签收按钮 */
    private static final String SIGN_BTN = "sign_btn";

    /** 最大签收数量 */
    private static final String MAX_SIGN_QTY = "maxsignqty";

    /** 选择序列号按钮 */
    private static final String SELECTSN_BTN = "selectsn_btn";

    /**
     * Registers clicks for the two panels, the buttons and the quantity texts, and adds the F7
     * hook that beforeF7Select filters for the warehouse and location fields. It also adds row
     * clicks on the card entry so entryRowClick can keep the select-all box in step; registered
     * keys that have no case in click fall into its default branch and do nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(WAREHOUSE_PANEL, LOCATION_PANEL, SELECT_ALL, SIGN_BTN, SIGN_ADD, SIGN_REDUCE, AUXSIGN_ADD, AUXSIGN_REDUCE, SIGN_QTY, REFUSE_ADD, REFUSE_REDUCE, REFUSE_QTY, SELECTSN_BTN);
        this.addF7Listener(this, WAREHOUSE, LOCATION);
        CardEntry entryEntity = this.getView().getControl(ENTRYENTITY);
        entryEntity.addRowClickListener(this);
    }

    /**
     * New data triggers the first load of sign rows; the same loader runs again on search changes,
     * on search cancel and after each sign attempt.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initDeliveryRecordInfo();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    /**
     * Every case works on the entry's current row index, so the plus and minus buttons change only
     * the row the user last focused, not all selected rows. The panel cases forward the click to
     * the warehouse or location base-data edit, which opens its selector, and only when that
     * control exists.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
        switch (key) {
            case WAREHOUSE_PANEL:
                BasedataEdit warehouse = this.getControl(WAREHOUSE);
                if (warehouse != null) {
                    warehouse.click();
                }
                break;
            case LOCATION_PANEL:
                BasedataEdit location = this.getControl(LOCATION);
                if (location != null) {
                    location.click();
                }
                break;
            case SIGN_BTN:
                sign();
                break;
            case SIGN_ADD:
                // No cap is applied here; the SIGN_QTY case of propertyChanged resets a value
                // above maxsignqty minus refuseqty. For example, with a maximum of 5, a refuse
                // quantity of 1 and a sign quantity of 4, the plus gives 5, which is reset to 4.
                BigDecimal signQty = (BigDecimal) model.getValue(SIGN_QTY, index);
                // 签收数量
                this.getModel().setValue(SIGN_QTY, signQty.add(BigDecimal.ONE), index);
                break;
            case SIGN_REDUCE:
                signQty = (BigDecimal) model.getValue(SIGN_QTY, index);
                // 签收数量
                if (signQty.subtract(BigDecimal.ONE).compareTo(BigDecimal.ZERO) > 0) {
                    this.getModel().setValue(SIGN_QTY, signQty.subtract(BigDecimal.ONE), index);
                }
                break;
            case AUXSIGN_ADD:
                // Changing AUXQTY makes propertyChanged convert it to the sales unit and write
                // signqty, where the same cap on the sign quantity then applies.
                BigDecimal auxQty = (BigDecimal) model.getValue(AUXQTY, index);
                // 辅助签收数量
                this.getModel().setValue(AUXQTY, auxQty.add(BigDecimal.ONE), index);
                break;
            case AUXSIGN_REDUCE:
                auxQty = (BigDecimal) model.getValue(AUXQTY, index);
                // 辅助签收数量
                if (auxQty.subtract(BigDecimal.ONE).compareTo(BigDecimal.ZERO) > 0) {
                    this.getModel().setValue(AUXQTY, auxQty.subtract(BigDecimal.ONE), index);
                }
                break;
            case REFUSE_ADD:
                BigDecimal refuseQty = (BigDecimal) model.getValue(REFUSE_QTY, index);
                this.getModel().setValue(REFUSE_QTY, refuseQty.add(BigDecimal.ONE), index);
                break;
            case REFUSE_REDUCE:
                refuseQty = (BigDecimal) model.getValue(REFUSE_QTY, index);
                // No floor is applied here; the REFUSE_QTY case of propertyChanged sets a negative
                // result back to zero, so 0 goes to -1 and then to 0.
                this.getModel().setValue(REFUSE_QTY, refuseQty.subtract(BigDecimal.ONE), index);
                break;
            case SELECTSN_BTN:
                // snentryids holds the comma-joined serial sub-entry ids chosen earlier for this
                // row; they are turned into serial ids so the floating form can show the current
                // selection.
                String deliveryBillId = String.valueOf(this.getModel().getValue("deliverybillid", index));
                String deliveryEntryId = String.valueOf(this.getModel().getValue("deliveryentryid", index));
                String snEntryIds = (String) this.getModel().getValue("snentryids", index);
                List<Long> SNSubEntryIdList = CollectionUtil.convertToLong(StringUtil.toList(snEntryIds));
                QFilter filter = new QFilter("deliverydetail.subentryentity.id", "in", SNSubEntryIdList);
                // Reads the ocicserialid of each delivery serial sub-entry whose id is among the
                // chosen sub-entry ids.
                DynamicObjectCollection delivery = QueryServiceHelper.query("ocbsoc_delivery_record", "deliverydetail.subentryentity.ocicserialid",filter.toArray());
                // Stays an empty list when the query returns nothing, so the form opens with no
                // preselected serials.
                List<Long> SNIdList = new ArrayList<>(16);
                if(CollectionUtil.isNotNull(delivery)){
                    SNIdList = delivery.stream().map(r -> r.getLong("deliverydetail.subentryentity.ocicserialid")).collect(Collectors.toList());
                }
                MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
                mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                mobileBillShowParameter.setFormId("ocdma_saleorder_sign_sn");

                mobileBillShowParameter.setCustomParam("deliveryBillId", deliveryBillId);
                mobileBillShowParameter.setCustomParam("deliveryEntryId", deliveryEntryId);
                mobileBillShowParameter.setCustomParam("SNIdList", SNIdList);
                // The callback action id equals the form id; closedCallBack switches on that same
                // string, so the two must stay identical.
                mobileBillShowParameter.setCloseCallBack(new CloseCallBack(this, "ocdma_saleorder_sign_sn"));
                this.getView().showForm(mobileBillShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * The serial form returns a list of serial ids. They are mapped back to sub-entry ids of the
     * current row's delivery entry, stored as comma text in snentryids, and their count becomes
     * the sign quantity. A null return, as when the form closes without data, changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        switch (key) {
            case "ocdma_saleorder_sign_sn":
                if(returnData != null){
                    List<Long> selectIdList = (List<Long>) returnData;
                    String subentryIds = "";
                    // deliveryentryid is stored as a String in createNewEntryRows, hence the
                    // String cast before parsing.
                    long deliveryEntryId = Long.parseLong((String) this.getModel().getValue("deliveryentryid", index));
                    QFilter filter = new QFilter("deliverydetail.subentryentity.ocicserialid", "in", selectIdList);
                    // Limiting the match to this row's delivery entry keeps the same serial found
                    // on other delivery lines out of this row's snentryids.
                    filter.and("deliverydetail.id", "=", deliveryEntryId);
                    DynamicObjectCollection delivery = QueryServiceHelper.query("ocbsoc_delivery_record",
                            "deliverydetail.subentryentity.id,deliverydetail.subentryentity.ocicserialid",filter.toArray());
                    if(delivery != null && delivery.size() > 0){
                        subentryIds = StringUtil.join(delivery.stream().map(r -> r.getString("deliverydetail.subentryentity.id")).toArray(), ",");
                    }
                    // When no sub-entry matches, snentryids is set to an empty string.
                    this.getModel().setValue("snentryids", subentryIds, index);
                    // For example, three chosen serials set the sign quantity to 3; the SIGN_QTY
                    // handler in propertyChanged then caps it at maxsignqty minus refuseqty and
                    // updates the auxiliary quantity.
                    this.getModel().setValue(SIGN_QTY, selectIdList.size(), index);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        // The search text itself is not read here; every search change reloads the full list for
        // the order or delivery, dropping any quantities typed so far.
        initDeliveryRecordInfo();
    }

    @Override
    public void cancel() {
        // Cancelling the search likewise rebuilds all rows from the stored records.
        initDeliveryRecordInfo();
    }

    /**
     * Applies the quantity rules and the warehouse defaults whenever a field changes. Here the row
     * comes from the change event itself, whereas click uses the entry's current row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the inherited triggerChangeEvent flag is off, none of the clamping, conversion or
        // location handling below runs for this change.
        if (!triggerChangeEvent) {
            return;
        }
        String key = e.getProperty().getName();
        CardEntry deliveryRecordEntity = this.getView().getControl("entryentity");
        int index = getRowIndex(e);
        switch (key) {
            case SELECT_ALL:
                // Ticking the box selects every entry row, and unticking clears the selection,
                // using inherited helpers.
                boolean selectAll = (Boolean) this.getModel().getValue(SELECT_ALL);
                if (selectAll) {
                    selectAllEntry(ENTRYENTITY);
                } else {
                    unSelectAllEntry(ENTRYENTITY);
                }
                break;
            case AUXQTY:
                // The quantity is converted from the auxiliary unit to the sales unit only when
                // the sales unit, auxiliary unit and material ids are all non-zero; otherwise the
                // sign quantity is left as it is.
                long unitId = (long) this.getModel().getValue("saleunit_id");                          // 销售单位
                long assistUnitId = (long) this.getModel().getValue("assistunit_id");                   // 辅助单位
                long materielId = (long) this.getModel().getValue("materiel_id");                   // 物料
                BigDecimal assistQty = (BigDecimal) this.getModel().getValue(AUXQTY);
                if (unitId != 0 && assistUnitId != 0 && materielId != 0) {
                    BigDecimal signQty = UnitConvertHelper.calculateDestQty(assistQty, materielId, assistUnitId, unitId);
                    this.setValue(SIGN_QTY, signQty, true);
                }
                break;
            case SIGN_QTY:
                // 最大签收数量
                BigDecimal maxSignQty = (BigDecimal) this.getModel().getValue(MAX_SIGN_QTY, index);
                // 签收数量
                BigDecimal signQty = (BigDecimal) this.getModel().getValue(SIGN_QTY, index);
                // 拒收数量
                BigDecimal refuseQty = (BigDecimal) this.getModel().getValue(REFUSE_QTY, index);
                // 可签收数量
                BigDecimal canSignQty = maxSignQty.subtract(refuseQty);
                // The sign quantity may not exceed what is not refused. For example, with a
                // maximum of 10, a refuse quantity of 3 and 9 entered, it is reset to 7; the
                // method returns at once after the reset.
                if (signQty.compareTo(canSignQty) > 0) {
                    this.getModel().setValue(SIGN_QTY, canSignQty, index);
                    return;
                }
                // A negative entry is reset to zero.
                if (signQty.compareTo(BigDecimal.ZERO) < 0) {
                    this.getModel().setValue(SIGN_QTY, BigDecimal.ZERO, index);
                    return;
                }
                // Once the value is in range, the auxiliary quantity follows by converting from
                // the sales unit to the auxiliary unit, under the same non-zero id rule as above.
                unitId = (long) this.getModel().getValue("saleunit_id");                          // 销售单位
                assistUnitId = (long) this.getModel().getValue("assistunit_id");                   // 辅助单位
                materielId = (long) this.getModel().getValue("materiel_id");                   // 物料
                if (unitId != 0 && assistUnitId != 0 && materielId != 0) {
                    assistQty = UnitConvertHelper.calculateDestQty(signQty, materielId, unitId, assistUnitId);
                    this.setValue(AUXQTY, assistQty, false);
                }
                break;
            case REFUSE_QTY:
                // 最大签收数量
                maxSignQty = (BigDecimal) this.getModel().getValue(MAX_SIGN_QTY, index);
                // 签收数量
                signQty = (BigDecimal) this.getModel().getValue(SIGN_QTY, index);
                // 拒收数量
                refuseQty = (BigDecimal) this.getModel().getValue(REFUSE_QTY, index);
                // 可拒收数量
                BigDecimal canRefuseQty = maxSignQty.subtract(signQty);
                // Mirror of the sign rule: the refuse quantity may not exceed the maximum minus
                // the sign quantity. For example, with a maximum of 10, a sign quantity of 7 and 5
                // entered, it becomes 3; a negative value becomes 0.
                if (refuseQty.compareTo(canRefuseQty) > 0) {
                    this.getModel().setValue(REFUSE_QTY, canRefuseQty, index);
                    return;
                }
                if (refuseQty.compareTo(BigDecimal.ZERO) < 0) {
                    this.getModel().setValue(REFUSE_QTY, BigDecimal.ZERO, index);
                    return;
                }
                break;
            case WAREHOUSE:
                // Clearing the warehouse also clears the location.
                DynamicObject wareHouse = (DynamicObject) this.getModel().getValue(WAREHOUSE, index);
                if (wareHouse == null) {
                    this.getModel().setValue(LOCATION, null, index);
                    return;
                }
                // For a warehouse that uses locations, the location field is shown and preset with
                // that warehouse's default location; if the service returns no map, the location
                // is left empty. Otherwise the field is hidden and cleared.
                if (wareHouse.getBoolean("enablelocation")) {
                    deliveryRecordEntity.setChildVisible(true, index, LOCATION);
                    String wareHouseId = wareHouse.getString("id");
                    // The service takes a list of warehouse ids and returns a map keyed by
                    // warehouse id string, which is why the id is read as a string and used as the
                    // key.
                    Map<String, DynamicObject> locationMap =
                            (Map<String, DynamicObject>) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "ChannelService", "getDefaultLocationMap",
                                    new Object[]{Collections.singletonList(wareHouseId)});
                    if (locationMap != null) {
                        this.getModel().setValue(LOCATION, locationMap.get(wareHouseId), index);
                    } else {
                        this.getModel().setValue(LOCATION, null, index);
                    }
                } else {
                    deliveryRecordEntity.setChildVisible(false, index, LOCATION);
                    this.getModel().setValue(LOCATION, null, index);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Narrows the F7 selectors for the current row. Warehouses must be enabled, audited and owned
     * by the row's order channel; locations must be enabled and belong to the row's warehouse.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
        switch (key) {
            case WAREHOUSE:
                long orderChannelId = (long) model.getValue("orderchannelid", index);
                List<QFilter> filters = new ArrayList<>(3);
                filters.add(new QFilter("enable", "=", Checked.YES.toString()));
                filters.add(new QFilter("status", "=", Status.AUDITED.toString()));
                filters.add(new QFilter("ownerchannelid", "=", orderChannelId));
                F7Utils.addF7Filter(e, filters);
                break;
            case LOCATION:
                // Stays 0 when no warehouse is chosen, so the location filter then asks for
                // warehouse id 0.
                long warehouseId = 0L;
                DynamicObject warehouseInfo = (DynamicObject) model.getValue(WAREHOUSE, index);
                if (warehouseInfo != null) {
                    warehouseId = warehouseInfo.getLong("id");
                }
                filters = new ArrayList<>(3);
                filters.add(new QFilter("enable", "=", Checked.YES.toString()));
                filters.add(new QFilter("warehouseid", "=", warehouseId));
                F7Utils.addF7Filter(e, filters);
                break;
            default:
                break;
        }
    }

    /**
     * After each row click, the number of selected rows is compared with the row count, and
     * select-all is ticked only when every row is selected. Both writes pass false as the third
     * argument of the inherited setValue.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry entryEntity = this.getView().getControl(ENTRYENTITY);
        int entryRowCount = getModel().getEntryRowCount(ENTRYENTITY);
        int selectRowCount = entryEntity.getSelectRows().length;
        if (entryRowCount == selectRowCount) {
            this.setValue(SELECT_ALL, true, false);
        } else {
            this.setValue(SELECT_ALL, false, false);
        }
    }

    /**
     * 根据发货单ID或来源订单ID获取发货单
     * @param orderId 订单ID
     * @param deliveryId 发货单ID
     * @return 发货单
     */
    private DynamicObjectCollection getDeliveryRecord(long orderId, long deliveryId) {
        // A non-zero deliveryId takes priority over the order. Otherwise, the query matches detail
        // lines whose source bill is the order. It returns one flat row per delivery detail line,
        // with the header fields repeated on each line, ordered by detail id.
        QFilter filter = null;
        if (deliveryId != 0) {
            filter = new QFilter("id", "=", deliveryId);
        }else{
            filter = new QFilter(String.join(".", "deliverydetail", "mainbillid"), "=", orderId);
        }
        DynamicObjectCollection deliveryRecord = QueryServiceHelper.query("ocbsoc_delivery_record", selectField, filter.toArray(), String.join(".", "deliverydetail", "id"));
        if (deliveryRecord == null || deliveryRecord.isEmpty()) {
            // When nothing is found, whether the search was by delivery or by order, the target
            // bills of the order are looked up. If an ocbsoc_saleorder target exists, the first id
            // taken from its set replaces orderId and the query by source bill is repeated.
            Map<String, HashSet<Long>> targetBill =  BFTrackerServiceHelper.findTargetBills("ocbsoc_saleorder", new Long[]{orderId});
            if(targetBill != null && !targetBill.isEmpty() && targetBill.get("ocbsoc_saleorder") != null && !targetBill.get("ocbsoc_saleorder").isEmpty()){
                orderId = (long)targetBill.get("ocbsoc_saleorder").toArray()[0];
                filter = new QFilter(String.join(".", "deliverydetail", "mainbillid"), "=", orderId);
                deliveryRecord = QueryServiceHelper.query("ocbsoc_delivery_record", selectField, filter.toArray(),String.join(".", "deliverydetail", "id"));
            }
        }
        return deliveryRecord;
    }

    /**
     * 初始化发货记录信息
     */
    private void initDeliveryRecordInfo() {
        // The existing rows are deleted first so that repeated loads do not add duplicates. A
        // missing orderId or deliveryid parameter counts as 0; deliveryid is parsed from its
        // string form.
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRYENTITY);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        long orderId = customParams.containsKey("orderId") ? (long) customParams.get("orderId") : 0;
        long deliveryId = customParams.containsKey("deliveryid") ? Long.parseLong(customParams.get("deliveryid").toString()) : 0;
        DynamicObjectCollection deliveryRecordCollection = getDeliveryRecord(orderId, deliveryId);

        if (deliveryRecordCollection == null || deliveryRecordCollection.isEmpty()) {
            return;
        }

        // Item ids are deduplicated so that item details are fetched in one query.
        List<Long> itemIds = deliveryRecordCollection.stream().map(r -> r.getLong(String.join(".", "deliverydetail", "item")))
                .distinct().collect(Collectors.toList());

        Map<Long, DynamicObject> itemInfoMap = getItemInfoMap(itemIds);

        // Order channel ids are deduplicated; the default warehouse map the service returns is
        // keyed by channel id string.
        List<String> orderChannelIds = deliveryRecordCollection.stream()
                .map(r -> r.getString(String.join(".", "deliverydetail", "orderchannelid")))
                .distinct().collect(Collectors.toList());

        Map<String, DynamicObject> warehouseMap = (Map<String, DynamicObject>) DispatchServiceHelper.invokeBizService(
                "occ", "ocbmall", "ChannelService",
                "getDefaultWarehouseMap", new Object[]{orderChannelIds});

        Map<String, DynamicObject> locationMap = new HashMap<>();

        // Only warehouses that use locations are sent for default locations. locationMap stays an
        // empty map when there is no warehouse map.
        if (warehouseMap != null && warehouseMap.size() > 0) {
            List<String> warehouseIds = new ArrayList<>();
            for (Map.Entry<String, DynamicObject> entrySet : warehouseMap.entrySet()) {
                if (entrySet.getValue().getBoolean("enablelocation")) {
                    warehouseIds.add(entrySet.getValue().getString("id"));
                }
            }

            // 仓库仓位映射
            locationMap = (Map<String, DynamicObject>) DispatchServiceHelper.invokeBizService(
                    "occ", "ocbmall", "ChannelService",
                    "getDefaultLocationMap", new Object[]{warehouseIds});
        }

        // Grouping the flat rows by delivery id gives one group per delivery bill, holding all of
        // its lines.
        Map<Long, List<DynamicObject>> deliveryRecordMap = deliveryRecordCollection.stream()
                .collect(Collectors.groupingBy(k -> k.getLong("id")));
        List<Map.Entry<Long, List<DynamicObject>>> deliveryRecordGroupList = new ArrayList<>(deliveryRecordMap.entrySet());
        // Bills are sorted newest delivery date first, using each group's first line, since all
        // lines of a bill carry the same header date; comparing date2 with date1 gives the
        // descending order.
        deliveryRecordGroupList.sort((o1, o2) -> {
            Date date1 = o1.getValue().get(0).getDate("deliverdate");
            Date date2 = o2.getValue().get(0).getDate("deliverdate");
            return date2.compareTo(date1);
        });
        for (Map.Entry<Long, List<DynamicObject>> deliveryRecordEntry : deliveryRecordGroupList) {
            List<DynamicObject> deliveryRecordList = deliveryRecordEntry.getValue();
            // 过滤已经签收完的数据
            List<DynamicObject> validDeliveryRecordList = new ArrayList<>(deliveryRecordList.size());
            for(DynamicObject deliveryRecord : deliveryRecordList){
                BigDecimal deliverQty = deliveryRecord.getBigDecimal(String.join(".", "deliverydetail", "deliverqty"));
                BigDecimal alreadysignqty = deliveryRecord.getBigDecimal(String.join(".", "deliverydetail", "signqty"));
                BigDecimal alreadyRefuseQty = deliveryRecord.getBigDecimal(String.join(".", "deliverydetail", "refuseqty"));
                // The remaining quantity is delivered minus already signed minus already refused.
                // For example, 10 - 6 - 2 = 2 keeps the line, while 10 - 8 - 2 = 0 drops it.
                BigDecimal signQty = deliverQty.subtract(alreadysignqty).subtract(alreadyRefuseQty);
                if(signQty.compareTo(BigDecimal.ZERO) > 0){
                    validDeliveryRecordList.add(deliveryRecord);
                }
            }
            // 创建发货行
            createNewEntryRows(validDeliveryRecordList, itemInfoMap, warehouseMap, locationMap);
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 商品缓存
     */
    private Map<Long, DynamicObject> getItemInfoMap(List<Long> itemIds) {
        QFilter filter = new QFilter("id", "in", itemIds);
        String selectFields = String.join(",", "id",
                "name", "number", "thumbnail", "material", "enableserial", "enablelot", "saleunit",
                "baseunit", "assistunit", "serialunit", "modelnum");
        DynamicObjectCollection itemInfoList = QueryServiceHelper.query("ocdbd_iteminfo", selectFields, filter.toArray());
        if (itemInfoList != null) {
            return itemInfoList.stream().collect(Collectors.toMap(r -> r.getLong("id"), Function.identity(), (key1, key2) -> key2));
        }
        return new HashMap<>();

    }

    /**
     * 创建签收列表行
     * @param filterDeliveryRecordList 发货单
     */
    private void createNewEntryRows(List<DynamicObject> filterDeliveryRecordList, Map<Long, DynamicObject> itemInfoMap, Map<String, DynamicObject> warehouseMap,
                                    Map<String, DynamicObject> locationMap) {
        // An empty list returns here, so a bill whose lines are all fully signed adds no rows.
        if (filterDeliveryRecordList.size() == 0) {
            return;
        }
        CardEntry deliveryRecordEntity = this.getView().getControl("entryentity");
        // The rows are created in one batch; indexes[i] is the row filled from the i-th delivery
        // line.
        int[] indexes = getModel().batchCreateNewEntryRow(ENTRYENTITY, filterDeliveryRecordList.size());
        for (int i = 0; i < indexes.length; i++) {
            int index = indexes[i];
            DynamicObject dataObject = getRowInfo(ENTRYENTITY, index);
            DynamicObject deliveryRecord = filterDeliveryRecordList.get(i);
            String orderChannelId = deliveryRecord.getString(String.join(".", "deliverydetail", "orderchannelid"));
            // The delivery_info child stays visible only on the first row of each call, that is,
            // once per delivery bill.
            if (i != 0) {
                deliveryRecordEntity.setChildVisible(false, index, "delivery_info");
            }

            // 发货单ID
            dataObject.set("deliverybillid", deliveryRecord.getString("id"));
            // 发货明细主键
            dataObject.set("deliveryentryid", deliveryRecord.getString(String.join(".", "deliverydetail", "id")));
            // 发货单编码
            dataObject.set("deliverybillnumber", deliveryRecord.getString("billno"));
            // 发货日期
            Date deliveryRecordDate = deliveryRecord.getDate("deliverdate");
            dataObject.set("deliverdate", DateUtil.toDateStr(deliveryRecordDate));
            // 商品信息
            long itemId = deliveryRecord.getLong(String.join(".", "deliverydetail", "item"));
            DynamicObject itemInfo = itemInfoMap.get(itemId);
            // Each delivery line's item must be in itemInfoMap, because its thumbnail and serial
            // flag are read from it.
            dataObject.set("thumbnail", itemInfo.getString("thumbnail"));
            // 单价
            BigDecimal price = deliveryRecord.getBigDecimal(String.join(".", "deliverydetail", "taxprice"));
            // Price and amount including tax are scaled to amtPrecision, which is 2 decimal
            // places.
            dataObject.set("price", BigDecimalUtil.setScale(price, amtPrecision));
            // 价税合计
            BigDecimal amountAndTax = deliveryRecord.getBigDecimal(String.join(".", "deliverydetail", "amountandtax"));
            dataObject.set("amountandtax", BigDecimalUtil.setScale(amountAndTax, amtPrecision));
            // 发货数量
            BigDecimal deliverQty = deliveryRecord.getBigDecimal(String.join(".", "deliverydetail", "deliverqty"));
            dataObject.set("deliverqty", deliverQty);
            // 发货基本数量
            BigDecimal deliverBaseQty = deliveryRecord.getBigDecimal(String.join(".", "deliverydetail", "deliverbaseqty"));
            dataObject.set("deliverbaseqty", deliverBaseQty);
            // 发货辅助数量
            BigDecimal deliverAssitQty = deliveryRecord.getBigDecimal(String.join(".", "deliverydetail", "deliverassitqty"));
            dataObject.set("deliverassitqty", deliverAssitQty);
            // 累计签收数量
            BigDecimal alreadysignqty = deliveryRecord.getBigDecimal(String.join(".", "deliverydetail", "signqty"));
            dataObject.set("alreadysignqty", alreadysignqty);
            // 累计拒收数量
            BigDecimal alreadyRefuseQty = deliveryRecord.getBigDecimal(String.join(".", "deliverydetail", "refuseqty"));
            dataObject.set("alreadyrefuseqty", alreadyRefuseQty);
            // 签收数量
            BigDecimal signQty = deliverQty.subtract(alreadysignqty).subtract(alreadyRefuseQty);
            dataObject.set(SIGN_QTY, signQty);
            // 最大签收数量
            dataObject.set(MAX_SIGN_QTY, signQty);
            // 拒收数量
            dataObject.set(REFUSE_QTY, BigDecimal.ZERO);
            // 所属渠道
            dataObject.set("orderchannelid", orderChannelId);
            // 结算币别
            long currencySign = deliveryRecord.getLong("settlecurrency");
            // The currency, unit, item, material and auxiliary unit are written through the model
            // by id rather than set on the row object like the fields above.
            this.getModel().setValue("pricecurrency", currencySign, index);
            // 计量单位
            long unitId = deliveryRecord.getLong(String.join(".", "deliverydetail", "unit"));
            this.getModel().setValue("unit", unitId, index);
            // 商品
            this.getModel().setValue("item", itemId, index);
            // 物料
            long materielId = deliveryRecord.getLong(String.join(".", "deliverydetail", "material"));
            this.getModel().setValue("materiel", materielId, index);
            // 辅助单位
            long auxUnitId = deliveryRecord.getLong(String.join(".", "deliverydetail", "assistunit"));
            this.getModel().setValue("assistunit", auxUnitId, index);
            // 销售单位
            this.getModel().setValue("saleunit", unitId, index);
            // 辅助数量
            if (unitId != 0 && auxUnitId != 0 && materielId != 0) {
                BigDecimal assistQty = UnitConvertHelper.calculateDestQty(signQty, materielId, unitId, auxUnitId);
                dataObject.set(AUXQTY, assistQty);
            }
            if (warehouseMap != null) {
                // The default warehouse is looked up by the row's channel id, and the default
                // location by that warehouse's id. For a warehouse without locations, the map has
                // no entry, since only location-enabled warehouses were sent, so the location
                // stays null and its field is hidden.
                DynamicObject wareHouse = warehouseMap.get(orderChannelId);
                if (wareHouse != null) {
                    String warehouseId = wareHouse.getString("id");
                    // 默认仓库
                    dataObject.set(WAREHOUSE, wareHouse);
                    if (locationMap != null) {
                        // 默认仓位
                        dataObject.set(LOCATION, locationMap.get(warehouseId));
                    }
                    if (!wareHouse.getBoolean("enablelocation")) {
                        deliveryRecordEntity.setChildVisible(false, index,
                                LOCATION);
                    }
                }
            }

            // 启用序列号
            boolean enableSerial = itemInfo.getBoolean("enableserial");
            dataObject.set("enableserial", enableSerial);
            if(enableSerial){
                deliveryRecordEntity.setChildVisible(true, index, SELECTSN_BTN);
                // 签收数量
                dataObject.set(SIGN_QTY, BigDecimal.ZERO);
                // 辅助签收数量
                dataObject.set(AUXQTY, BigDecimal.ZERO);
            }else{
                deliveryRecordEntity.setChildVisible(false, index, SELECTSN_BTN);
            }

        }
    }

    /**
     * 签收操作
     */
    private void sign(){

        // Works only on the selected rows; with none selected, the user gets a tip and nothing is
        // saved.
        CardEntry entryGrid = this.getView().getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0){
            this.getView().showTipNotification("请先选择行再进行操作。");
            return;
        }

        // 所有行数据
        DynamicObjectCollection allDeliveryRecordCollection = this.getModel().getEntryEntity(ENTRYENTITY);
        DynamicObjectCollection selectDeliveryRecordCollection = new DynamicObjectCollection();
        // selectRows holds indexes into the entry collection, which map each selection to its row
        // data.
        for (int i = 0 ; i < selectRows.length; i++){
            selectDeliveryRecordCollection.add(allDeliveryRecordCollection.get(selectRows[i]));
        }
        // 检查签收数据
        String checkResult = checkSign(selectDeliveryRecordCollection);
        if (StringUtil.isNotNull(checkResult)){
            this.getView().showTipNotification(checkResult);
            return;
        }

        // Grouping by delivery bill id lets each bill load once, however many of its lines are
        // selected.
        Map<Long, List<DynamicObject>> detailMap = selectDeliveryRecordCollection.stream().collect(
                Collectors.groupingBy(r -> r.getLong("deliverybillid")));

        // 查询发货单数据
        DynamicObject[] deliveryData = BusinessDataServiceHelper.load(detailMap.keySet().toArray(), MetadataServiceHelper.getDataEntityType("ocbsoc_delivery_record"));
        if (deliveryData != null && deliveryData.length > 0){
            for (DynamicObject delivery: deliveryData ) {
                // The map keys are Long values taken from deliverybillid, matching the loaded
                // records' primary keys.
                List<DynamicObject> itemList = detailMap.get(delivery.getPkValue());

                // If two rows share a delivery entry id, the first one is kept.
                Map<Long, DynamicObject> pageItemMap = itemList.stream().collect(
                        Collectors.toMap(k->k.getLong(
                        "deliveryentryid"), Function.identity(), (r1,r2) ->r1));

                DynamicObjectCollection deliveryEntry = delivery.getDynamicObjectCollection("deliverydetail");

                // Every detail line of a loaded bill gets a value. Selected lines take the page's
                // quantity, warehouse and location, while the rest get zero this-time quantities,
                // so one sign call covers the whole bill.
                for (DynamicObject entry: deliveryEntry ) {
                    DynamicObject pageItem = pageItemMap.get(entry.getPkValue());
                    if(pageItem != null){
                        BigDecimal thissignqty = pageItem.getBigDecimal(SIGN_QTY);
                        BigDecimal thissignbaseqty = BigDecimal.ZERO;
                        BigDecimal thissignassistqty = BigDecimal.ZERO;
                        entry.set("stockid", pageItem.get(WAREHOUSE));
                        entry.set("stockaddrid", pageItem.get(LOCATION));
                        entry.set("thissignqty", thissignqty);
                        // The quantity to push down is set equal to the sign quantity.
                        entry.set("thissignbotpqty", thissignqty);

                        DynamicObject materialObj = entry.getDynamicObject("material");
                        long materialId = materialObj != null? materialObj.getLong("id"):0;

                        Long unitId = entry.getLong(String.join("_", "unit","id"));
                        Long baseunitId = entry.getLong(String.join("_", "baseunit","id"));
                        Long assistunitId = entry.getLong(String.join("_", "assistunit","id"));
                        // The base quantity is converted only when both the unit and base unit ids
                        // are positive; otherwise it stays zero. A line with no material converts
                        // with material id 0.
                        if(unitId >0 && baseunitId>0){
                            thissignbaseqty = UnitConvertHelper.calculateDestQty(thissignqty , materialId , unitId , baseunitId);
                        }
                        entry.set("thissignbaseqty", thissignbaseqty);

                        // The auxiliary quantity follows the same rule, using the auxiliary unit
                        // id instead.
                        if(unitId >0 && assistunitId>0){
                            thissignassistqty = UnitConvertHelper.calculateDestQty(thissignqty , materialId , unitId , assistunitId);
                        }
                        entry.set("thissignassistqty", thissignassistqty);
                        // 序列号
                        if(pageItem.getBoolean("enableserial")){
                            // isselect is true only for sub-entries whose key is in snentryids and
                            // is set false for all others, so earlier selections do not linger.
                            DynamicObjectCollection subEntryList = entry.getDynamicObjectCollection("subentryentity");
                            if(subEntryList != null && !subEntryList.isEmpty()){
                                // 选中的序列号主键
                                String pageSn = pageItem.getString("snentryids");
                                List<Long> snList = CollectionUtil.convertToLong(StringUtil.toList(pageSn));
                                for (DynamicObject subEntry: subEntryList) {
                                    if(snList.contains(subEntry.getPkValue())){
                                        subEntry.set("isselect", true);
                                    }else{
                                        subEntry.set("isselect", false);
                                    }
                                }
                            }
                        }

                    }else{
                        // 签收本次数量
                        entry.set("thissignqty", BigDecimal.ZERO);
                        // 签收本次下推数量
                        entry.set("thissignbotpqty", BigDecimal.ZERO);
                    }
                }
            }


            // Runs the sign operation on all loaded bills at once and shows either the collected
            // error messages or a success tip.
            OperateOption operateOption = CommonUtils.getOperateOption();
            OperationResult result = OperationServiceHelper.executeOperate("sign", "ocbsoc_delivery_record", deliveryData, operateOption);
            if(!result.isSuccess()){
                this.getView().showErrorNotification(OperationResultUtil.getErrorInfoMsg(result));
            }else{
                this.getView().showSuccessNotification("签收成功。");
            }


        }
        // 重新加载数据
        initDeliveryRecordInfo();
    }

    /**
     * 校验签收数据
     * @param detailList 选中的签收行
     * @return 校验不通过的提示信息，通过时为空串
     */
    private String checkSign(DynamicObjectCollection detailList){
        // Checks the rows in order and stops at the first failure, using the row's seq in the
        // message. A row passes when its sign quantity is above zero, its refuse quantity is not
        // negative, their sum does not exceed the maximum and a warehouse is chosen. For example,
        // a maximum of 5 with a sign quantity of 4 and a refuse quantity of 2 fails, because 6 is
        // above 5.
        for (DynamicObject detail: detailList) {

            int index = detail.getInt("seq");
            // 签收数量
            BigDecimal signQty = detail.getBigDecimal(SIGN_QTY);
            //拒收数量
            BigDecimal refuseQty = detail.getBigDecimal(REFUSE_QTY);
            // 最大签收数量
            BigDecimal maxSignQty = detail.getBigDecimal(MAX_SIGN_QTY);
            if(signQty.compareTo(BigDecimal.ZERO)<=0){
                return String.format("第%1$s行，请先填写签收数量。",index);
            }
            if(refuseQty.compareTo(BigDecimal.ZERO)<0){
                return String.format("第%1$s行，请先填写拒收数量。",index);
            }
            if(signQty.add(refuseQty).compareTo(maxSignQty) > 0){
                return String.format("第%1$s行，签收数量和拒收数量总数不能大于可签收数量。",index);
            }
            if (detail.getDynamicObject(WAREHOUSE) == null){
                return String.format("第%1$s行，请先填写仓库和仓位再进行操作。",index);
            }
        }
        // The empty string means every row passed; sign treats any non-empty result as a message
        // to show.
        return "";
    }

}
