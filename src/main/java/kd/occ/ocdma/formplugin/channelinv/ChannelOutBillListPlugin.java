/*
 * Drives a mobile list of channel stock-out bills, filtering rows by the selected tab, a search
 * box and a date range, and acting on the selected row. Every filter starts from the user's
 * authorized outbound channels in getBillChannelFilter. getBillFilter then adds the status of the
 * current tab, the full-text search and the date conditions, and refreshBillList applies the
 * result to the list. Button clicks open the add/edit form, delete after a confirmation, withdraw
 * a submission, or submit and audit in one step. Each path that changes data or closes the form
 * ends by rebuilding the filter and refreshing the list.
 */
package kd.occ.ocdma.formplugin.channelinv;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

public class ChannelOutBillListPlugin extends OcbaseFormMobPlugin implements TabSelectListener, MobileSearchTextChangeListener, CreateListDataProviderListener, ListRowClickListener {

    /**
     * Bill statuses shown by the "d" tab: saved (A) and submitted (B) bills together.
     */
    private static final String[] billStatusArray={"A","B"};
    private static final String btnadd="btnadd";
    private static final String btnedit="btnedit";
    private static final String btndelete="btndelete";
    private static final String btnoutstock="btnoutstock";
    private static final String btnunsubmit = "btnunsubmit";
    private static final String op_billlistap="billlistap";
    private static final String op_tabap="tabap";
    private static final String op_ordersearch="ordersearch";
    private static final String enddate="enddate";
    private static final String startdate="startdate";
    private static final String outbilldatespan="outbilldatespan";

    /**
     * Form id of the bill form used for new, edit and view. It is also the close-callback action
     * id that closedCallBack checks before refreshing the list.
     */
    private static final String OCDMA_CHANNELOUTBILL_ADD="ocdma_channeloutbill_add";

    /**
     * Wires the tab, the five buttons, the search box and row clicks to this plugin, so each event
     * reaches the handlers below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addTabSelectListener(this,new String[]{op_tabap});
        addClickListeners(btnadd,btnedit,btndelete,btnoutstock, btnunsubmit);

        MobileSearch search = this.getControl(op_ordersearch);
        search.addMobileSearchTextChangeListener(this);

        BillList billList = this.getControl(op_billlistap);
        billList.addListRowClickListener(this);

    }

    /**
     * An "opkey" parameter passed by the caller picks the starting tab. Activating it first
     * matters because refreshBillList reads the current tab to build its status filter.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object opKey = this.getParameter("opkey");
        if (!ObjectUtils.isEmpty(opKey)) {
            Tab tab = this.getControl(op_tabap);
            String tbKey = opKey.toString();
            tab.selectTab(tbKey); //跳转至对应的tab
            tab.activeTab(tbKey);
        }
        this.refreshBillList();
    }

    /**
     * Routes button clicks by control key. Keys other than the four handled ones do nothing here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        BillList billList = this.getControl(op_billlistap);

        switch (key)
        {
            // Editing is allowed only for saved (A) bills. Any other status shows a tip and opens
            // nothing.
            case btnedit:
                String billStatus=billList.getCurrentSelectedRowInfo().getBillStatus();
                if(StringUtils.equals(billStatus, "A")){
                    this.showForm(OperationStatus.EDIT,OCDMA_CHANNELOUTBILL_ADD);
                }else{
                    this.getView().showTipNotification("只能修改暂存的订单。");
                }
                break;
            // Deletion is limited to saved (A) bills and goes through a Yes/No confirm. Its
            // callback id is btndelete, which confirmCallBack matches before deleting.
            case btndelete:
                String billstatus=billList.getCurrentSelectedRowInfo().getBillStatus();
                if(StringUtils.equals(billstatus, "A")){
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(btndelete, this);
                    this.getView().showConfirm("是否删除选中订单？", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                }else {
                    this.getView().showTipNotification("只能删除暂存的订单。");
                }
                break;
            // The row's status is read here and passed in. outstock then checks that a row is
            // selected.
            case btnoutstock:
                String status=billList.getCurrentSelectedRowInfo().getBillStatus();
                this.outstock(status);
                break;
            case btnunsubmit:
                // Only submitted (B) bills can be withdrawn; the row id is checked before the
                // status is read.
                Object billid=billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                if(ObjectUtils.isEmpty(billid)){
                    this.getView().showTipNotification("请选中数据行。");
                    return;
                }
                String status1=billList.getCurrentSelectedRowInfo().getBillStatus();
                // Runs the "unsubmit" operation on just this one bill. On success it shows a
                // notice and refreshes; on failure it shows the operation result instead.
                if(status1.equals("B")){
                    Object[] objectIds = new Object[]{billid};
                    OperateOption option = CommonUtils.getOperateOption();
                    OperationResult result = OperationServiceHelper.executeOperate("unsubmit", "ococic_channeloutbill", objectIds, option);
                    if (!result.isSuccess()) {
                        this.getView().showOperationResult(result);
                    } else {
                        this.getView().showSuccessNotification("撤销成功");
                        refreshBillList();
                    }
                }
                else {
                    this.getView().showTipNotification("只有已提交状态的订单才能撤销。");
                }

        }
    }

    /**
     * Handles text changes in the search box. Refreshing re-reads the search text inside
     * getBillFilter, so the list follows what was typed.
     */
    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        String key = ((Control)mobileSearchTextChangeEvent.getSource()).getKey();
        switch (key) {
            case op_ordersearch:
                this.refreshBillList();
                break;
        }
    }

    /**
     * After the list's "new" operation, opens the bill form in add mode without a billid. Other
     * operations only reach the base class.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "new":
                showAddForm(OperationStatus.ADDNEW,OCDMA_CHANNELOUTBILL_ADD);
                break;
            default:
                break;
        }
        super.afterDoOperation(args);
    }

    /**
     * Uses the tab key carried by the event, not a re-read of the tab control, to build the status
     * filter for the newly selected tab.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String key = ((Control)tabSelectEvent.getSource()).getKey().toLowerCase();
        switch(key) {
            case op_tabap:
                BillList billList = this.getControl(op_billlistap);
                MobileControlUtils.BillListRefresh(billList, new QFilter[]{this.getBillFilter(tabSelectEvent.getTabKey())});
                break;
        }

    }

    /**
     * A change to the start date, the end date or the preset span rebuilds the date part of the
     * filter through a full refresh.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch(key) {
            case enddate:
            case startdate:
            case outbilldatespan:
                this.refreshBillList();
                break;
        }
    }

    /**
     * Opens the bill form as a floating mobile form with no bill id, for creating a new bill. Its
     * close callback carries formId so the list refreshes when the form closes.
     */
    private void showAddForm(OperationStatus operationStatus,String formId) {

        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId(formId);
        mobileFormShowParameter.setStatus(operationStatus);
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this,formId));
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * Same as showAddForm, but also passes the selected row's primary key as the "billid" custom
     * parameter. The opened form uses it for edit or view mode.
     */
    private void showForm(OperationStatus operationStatus,String formId){
        BillList billList = this.getControl(op_billlistap);
        Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId(formId);
        mobileFormShowParameter.setStatus(operationStatus);
        mobileFormShowParameter.setCustomParam("billid", pkId);
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this,formId));

        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * One-click stock-out: saved bills are submitted and then audited, submitted bills are only
     * audited, completed (C) bills are rejected.
     */
    private void outstock(String status){
        BillList billList = this.getControl(op_billlistap);
        Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // With no selected row, a tip is shown and no operation runs.
        if(ObjectUtils.isEmpty(pkId)){
            this.getView().showTipNotification("请选中数据行。");
            return;
        }
        Object[] pkIds = new Object[]{pkId};
        OperateOption option = CommonUtils.getOperateOption();
        OperationResult result;

        switch (status)
        {
            // Audit runs only if submit succeeded. The list is refreshed in both cases, so a bill
            // that was submitted but then failed audit shows its new status.
            case "A":
                result = OperationServiceHelper.executeOperate("submit", "ococic_channeloutbill", pkIds, option);
                if (!result.isSuccess()) {
                    this.getView().showOperationResult(result);
                } else {
                    result = OperationServiceHelper.executeOperate("audit", "ococic_channeloutbill", pkIds, option);
                    if (!result.isSuccess()) {
                        this.getView().showOperationResult(result);
                    }
                }
                refreshBillList();
                break;
            case "B":
                result = OperationServiceHelper.executeOperate("audit", "ococic_channeloutbill", pkIds, option);
                if (!result.isSuccess()) {
                    this.getView().showOperationResult(result);
                }
                refreshBillList();
                break;

            case "C":
                this.getView().showTipNotification("只能一键入库【待完成】的订单。");
                break;
            // Any status other than A, B or C is named in the message through the format
            // placeholder.
            default:
                this.getView().showTipNotification(String.format("入库失败：订单状态【%s】不合法。",status));
                break;
        }
    }

    /**
     * Only forms opened with the bill form id as action id trigger a refresh; other callbacks pass
     * to the base class alone.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (StringUtils.equals(key, OCDMA_CHANNELOUTBILL_ADD)) {
            this.refreshBillList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any answer but "Yes" stops here; no bill is loaded or deleted.
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        switch (callBackId)
        {
            // The bill is reloaded by the selected row's key so the delete operation runs against
            // the full stored object rather than the list row.
            case btndelete:
                BillList billList = this.getControl(op_billlistap);
                Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, "ococic_channeloutbill");
                OperationResult delResult = OperationUtil.invokeOperation(bill, "delete");
                // The list is refreshed only after a successful delete; a failure is shown.
                if (delResult.isSuccess()) {
                    refreshBillList();
                } else {
                    this.getView().showOperationResult(delResult);
                }
                break;

        }

    }

    /**
     * Rebuilds the whole filter from the tab now shown, the search text and the dates, then
     * reloads the list with it.
     */
    private void refreshBillList() {
        BillList billList = this.getControl(op_billlistap);
        Tab tab = this.getControl(op_tabap);
        String curTabKey = tab.getCurrentTab();
        MobileControlUtils.BillListRefresh(billList, new QFilter[]{this.getBillFilter(curTabKey)});
    }

    /**
     * Any row click opens the bill form read-only for that row.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
        this.showForm(OperationStatus.VIEW,OCDMA_CHANNELOUTBILL_ADD);
    }

    /**
     * Builds the list filter in this order: the channel restriction first, then status by tab key,
     * then the search text, then dates. "tp_all" adds no status condition, and "d" allows A or B.
     * Any other key is taken as a status code in upper case, so a tab keyed "c" gives billstatus =
     * "C".
     */
    private QFilter getBillFilter(String key) {
        QFilter filter = this.getBillChannelFilter();
        switch(key) {
            case "tp_all":
                break;
            case "d":
                filter.and("billstatus", "in", billStatusArray);
                break;
            default:
                filter.and("billstatus", "=", key.toUpperCase());
                break;
        }
        //搜索框
        MobileSearch search = this.getControl(op_ordersearch);
        String searchText = search.getText();
        if (searchText != null && !"".equals(searchText.trim())) {
            // A single comma-joined string lists the three searched fields: bill number, and item
            // name and number from the bill entries.
            filter = filter.and(QMatches.ftlike(new String[]{searchText}, new String[]{"billno,billentry.itemid.name,billentry.itemid.number"}));
        }
        setDateFilter(filter);
        return filter;
    }

    /**
     * Adds conditions to the filter it is given and returns nothing, so getBillFilter sees them
     * through the same object. Explicit start and end dates apply only when both are set; if
     * either is empty, the preset span is used instead.
     */
    private void setDateFilter(QFilter filter) {
        Date startDate = (Date)this.getValue(startdate);
        Date endDate = (Date)this.getValue(enddate);
        if (startDate != null && endDate != null) {
            // Widens the range to whole days. For example, start and end on the same date cover
            // that date from its first moment to its last.
            filter.and("outdate", ">=", DateUtil.getDayFirst(startDate));
            filter.and("outdate", "<=", DateUtil.getDayLast(endDate));
        } else {
            Object outbilldateSpan = this.getValue(outbilldatespan);
            // With no span chosen, "F" (today only) is the default.
            String selectDate = "F";
            if (!CommonUtils.isNull(outbilldateSpan)) {
                selectDate = outbilldateSpan.toString();
            }

            switch(selectDate) {
                case "A":
                    // "A" covers the last seven days including today, with no upper limit. If
                    // today is the 10th, it starts at the beginning of the 4th.
                    filter.and("outdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(6L))));
                    break;
                case "B":
                    // "B" starts at the beginning of the current month; "C" goes 90 days back.
                    // Neither sets an end.
                    filter.and("outdate", ">=", DateUtil.getDayFirst(DateUtil.getFirstDayOfMonth()));
                    break;
                case "C":
                    filter.and("outdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(90L))));
                    break;
                case "D":
                    // "D" is the day before yesterday, "E" is yesterday and "G" is tomorrow. Each
                    // is bounded by that day's first and last moment.
                    filter.and("outdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(2L))));
                    filter.and("outdate", "<", DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().minusDays(2L))));
                    break;
                case "E":
                    filter.and("outdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(1L))));
                    filter.and("outdate", "<", DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().minusDays(1L))));
                    break;
                case "F":
                // Unknown span codes fall into the same today-only branch as "F". "G" still
                // matches its own label even though it is listed after default.
                default:
                    filter.and("outdate", ">=", DateUtil.getDayFirst(DateUtil.getNowDate()));
                    filter.and("outdate", "<", DateUtil.getDayLast(DateUtil.getNowDate()));
                    break;
                case "G":
                    filter.and("outdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().plusDays(1L))));
                    filter.and("outdate", "<", DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().plusDays(1L))));
            }

        }
    }

    /**
     * Limits bills to the outbound channels the current user is authorized for. With no authorized
     * channels, it filters on channel id 0 rather than dropping the channel condition.
     */
    private QFilter getBillChannelFilter(){
        QFilter filter = null;
        List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
        if (channelIds != null && channelIds.size() > 0) {
            filter = new QFilter("outchannelid", "in", channelIds);
        } else {
            filter = new QFilter("outchannelid", "=", 0L);
        }
        return filter;
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {

    }



}
