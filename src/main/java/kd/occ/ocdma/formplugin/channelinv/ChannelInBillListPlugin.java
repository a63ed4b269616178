/*
 * Mobile list of channel inbound bills. The current tab, the search text and the date fields are
 * combined into one filter by getBillFilter, and refreshBillList applies it to the bill list. Each
 * change of tab, search text or date field, and each successful action, triggers a refresh. The
 * toolbar buttons act on the row selected in the list: edit, delete, one-click stock-in and
 * withdraw submission. Each is gated by the row's bill status ("A" for saved, "B" for submitted).
 * Add, edit and view open the same floating form with a close callback keyed by its form id, so
 * closing it refreshes the list. Delete runs only after a Yes in the confirm box.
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

/**
 * Module            :电商云-库存-渠道库存
 * 渠道入库单管理列表
 *
 */
public class ChannelInBillListPlugin extends OcbaseFormMobPlugin implements TabSelectListener, MobileSearchTextChangeListener,
        CreateListDataProviderListener, ListRowClickListener {
    /**
     * Statuses shown together on the "d" tab: saved and submitted bills.
     */
    private static final String[] billStatusArray = {"A", "B"};

    //按钮
    private static final String btnadd = "btnadd";
    private static final String btnedit = "btnedit";
    private static final String btndelete = "btndelete";
    private static final String btninstock = "btninstock";
    private static final String btnunsubmit = "btnunsubmit";
    /**
     * Control keys for the bill list, the tab container and the search box.
     */
    private static final String op_billlistap = "billlistap";
    private static final String op_tabap = "tabap";
    private static final String op_ordersearch = "ordersearch";

    /**
     * Field names of the date controls; propertyChanged watches them and setDateFilter reads them.
     */
    private static final String enddate = "enddate";
    private static final String startdate = "startdate";
    private static final String inbilldatespan = "inbilldatespan";

    /**
     * Used both as the form to open and as the close-callback action id, which is how
     * closedCallBack knows to refresh.
     */
    private static final String OCDMA_CHANNELINBILL_ADD = "ocdma_channelinbill_add";

    /*
     * 注册事件监听器。
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addTabSelectListener(this, op_tabap);
        // Registers all five buttons so their clicks reach click(EventObject).
        addClickListeners(btnadd, btnedit, btndelete, btninstock, btnunsubmit);
        MobileSearch search = this.getControl(op_ordersearch);
        // Typing in the search box is handled by click(MobileSearchTextChangeEvent), which re-runs
        // the filtered refresh.
        search.addMobileSearchTextChangeListener(this);
        BillList billList = this.getControl(op_billlistap);
        // A row click opens the selected bill in view mode.
        billList.addListRowClickListener(this);
    }


    /**
     * 创建新页面，执行初始化数据并绑定到页面上。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // An optional "opkey" page parameter names the tab to open on; its value is used directly
        // as a tab key.
        Object opKey = this.getParameter("opkey");
        if (!ObjectUtils.isEmpty(opKey)) {
            Tab tab = this.getControl(op_tabap);
            String tbKey = opKey.toString();
            tab.selectTab(tbKey);
            tab.activeTab(tbKey);
        }

        // Runs after the tab is chosen, so the first load already uses that tab's status filter.
        refreshBillList();
    }

    /**
     * 处理所有单击事件.
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        BillList billList = this.getControl(op_billlistap);
        switch (key) {
            case btnadd:
                // Nothing happens here for add; the add form is opened in afterDoOperation for the
                // "new" operation.
                break;
            case btnedit:
                String billStatus1 = billList.getCurrentSelectedRowInfo().getBillStatus();
                // 只有暂存才支持修改。
                if (StringUtils.equals(billStatus1, "A")) {
                    showForm(OperationStatus.EDIT, OCDMA_CHANNELINBILL_ADD);
                } else {
                    this.getView().showTipNotification("只能修改暂存的订单。");
                }
                break;
            case btndelete:
                String billStatus = billList.getCurrentSelectedRowInfo().getBillStatus();
                if (StringUtils.equals(billStatus, "A")) {
                    // The callback id is the button key, which confirmCallBack switches on to
                    // perform the delete.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(btndelete, this);
                    this.getView().showConfirm("是否删除选中订单？", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                } else {
                    this.getView().showTipNotification("只能删除暂存的订单。");
                }

                break;
            case btninstock:
                billStatus = billList.getCurrentSelectedRowInfo().getBillStatus();
                // instock decides from the status whether to submit and audit, audit only, or
                // refuse.
                instock(billStatus);
                break;
            case btnunsubmit:
                Object billid = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                // Guards against no row being selected before the status is read.
                if (ObjectUtils.isEmpty(billid)) {
                    this.getView().showTipNotification("请选中数据行。");
                    return;
                }
                billStatus = billList.getCurrentSelectedRowInfo().getBillStatus();
                if (billStatus.equals("B")) {
                    Object[] objectIds = {billid};
                    // The same option helper is used for the submit, audit and unsubmit operations
                    // in this class.
                    OperateOption option = CommonUtils.getOperateOption();
                    OperationResult result = OperationServiceHelper.executeOperate("unsubmit", "ococic_channelinbill", objectIds, option);
                    if (!result.isSuccess()) {
                        this.getView().showOperationResult(result);
                    } else {
                        this.getView().showSuccessNotification("撤销成功");
                        refreshBillList();
                    }
                } else {
                    this.getView().showTipNotification("只有已提交状态的订单才能撤销。");
                }
                break;
            default:
                break;
        }
    }


    /**
     * 处理所有搜索框事件.
     *
     * @param mobileSearchTextChangeEvent
     */
    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        Control ctl = (Control) mobileSearchTextChangeEvent.getSource();
        String key = ctl.getKey();
        switch (key) {
            case op_ordersearch:
                // The only case is the search control, so no other source leads to a refresh.
                refreshBillList();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        switch (opKey) {
            // Opens the add form in ADDNEW status without a bill id, unlike showForm.
            case "new": //打开移动端新增页面
                showAddForm(OperationStatus.ADDNEW, OCDMA_CHANNELINBILL_ADD);
                break;
        }
        // Runs the parent handling after the add form has been requested.
        super.afterDoOperation(args);
    }

    /**
     * 页签切换事件
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        Control ctl = (Control) tabSelectEvent.getSource();
        // The key is lower-cased before it is compared with "tabap".
        String key = ctl.getKey().toLowerCase();
        switch (key) {
            case op_tabap:
                BillList billList = this.getControl(op_billlistap);
                // The filter is built from the tab key carried by the event, not from the tab's
                // current-tab value as in refreshBillList.
                MobileControlUtils.BillListRefresh(billList, new QFilter[]{getBillFilter(tabSelectEvent.getTabKey())});
        }
    }

    /**
     * 属性变化监听器。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case startdate:
            case enddate:
            // Changing either bound of the explicit range, or the preset span, reloads the list.
            case inbilldatespan:
                refreshBillList();
                break;
        }
    }

    /**
     * Opens the entry form floating and registers a close callback with the form id as action id;
     * no bill id is passed.
     */
    private void showAddForm(OperationStatus operationStatus,String formId){
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId(formId);
        mobileFormShowParameter.setStatus(operationStatus);
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, formId));

        this.getView().showForm(mobileFormShowParameter);
    }

    private void showForm(OperationStatus operationStatus, String formId) {
        BillList billList = this.getControl(op_billlistap);
        // The selected row's primary key becomes the "billid" custom parameter, which the opened
        // form reads in edit or view mode.
        Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId(formId);
        mobileFormShowParameter.setStatus(operationStatus);
        // 传ID参数到编辑页面。
        mobileFormShowParameter.setCustomParam("billid", pkId);
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, formId));

        this.getView().showForm(mobileFormShowParameter);
    }


    /**
     * Acts on the selected row's status. For "A" it submits and, only if the submit succeeds,
     * audits. For "B" it only audits. For "C" or any other value it just shows a tip. Example: a
     * saved bill whose submit fails shows the failed result, skips the audit and still refreshes
     * the list.
     */
    private void instock(String billStatus) {
        BillList billList = this.getControl(op_billlistap);
        Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        if (ObjectUtils.isEmpty(pkId)) {
            this.getView().showTipNotification("请选中数据行。");
            return;
        }
        Object[] pkIds = new Object[]{pkId};
        OperateOption option = CommonUtils.getOperateOption();
        switch (billStatus) {
            case "A": //暂存
                OperationResult result = OperationServiceHelper.executeOperate("submit", "ococic_channelinbill", pkIds, option);
                if (!result.isSuccess()) {
                    this.getView().showOperationResult(result);
                } else {
                    result = OperationServiceHelper.executeOperate("audit", "ococic_channelinbill", pkIds, option);
                    if (!result.isSuccess()) {
                        this.getView().showOperationResult(result);
                    }
                }
                // The list is refreshed whether or not the operations succeeded, so a partly
                // processed bill shows its new status.
                refreshBillList();
                break;
            case "B": // 已提交状态。
                result = OperationServiceHelper.executeOperate("audit", "ococic_channelinbill", pkIds, option);
                if (!result.isSuccess()) {
                    this.getView().showOperationResult(result);
                }
                refreshBillList();
                break;
            case "C": // 入库成功状态。
                // Bills already in status "C" are refused with a tip and nothing is called.
                this.getView().showTipNotification("只能一键入库【待完成】的订单。");
                break;
            default:
                // Any status outside A, B and C is reported with its value inserted into the
                // message.
                this.getView().showTipNotification(String.format("入库失败：订单状态【%s】不合法。", billStatus));
        }
    }


    /**
     * 处理返回消息
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Only the entry form's close triggers a refresh; other callbacks go to the parent handler
        // alone.
        if (StringUtils.equals(key, OCDMA_CHANNELINBILL_ADD)) {
            refreshBillList();
        }
    }

    /**
     * 处理确认框事件
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only an explicit Yes goes on to the action.
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            //点击了确认框中的“否”按钮
            return;
        }
        switch (callBackId) {
            // The bill is loaded in full by the selected row's key and deleted through the
            // "delete" operation on that object.
            case btndelete:
                BillList billList = this.getControl(op_billlistap);
                Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, "ococic_channelinbill");
                OperationResult delResult = OperationUtil.invokeOperation(bill, "delete");
                // On failure the list is left as it is and the result is shown.
                if (delResult.isSuccess()) {
                    refreshBillList();
                } else {
                    this.getView().showOperationResult(delResult);
                }
                break;
        }
    }

    /**
     * 刷新单据列表。
     */
    private void refreshBillList() {
        BillList billList = this.getControl(op_billlistap);
        Tab tab = this.getControl(op_tabap);
        // Uses whatever tab is active now, so the refresh keeps the user's current tab.
        String curTabKey = tab.getCurrentTab();
        MobileControlUtils.BillListRefresh(billList, new QFilter[]{getBillFilter(curTabKey)});
    }

    /**
     * 行事件监听器。
     * @param evt
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Calls the interface default first, then opens the clicked bill read-only in the shared
        // entry form.
        ListRowClickListener.super.listRowClick(evt);
        // 查看功能
        showForm(OperationStatus.VIEW, OCDMA_CHANNELINBILL_ADD);
    }


    
    /**
     * Builds the list filter. It starts from the user's authorized channels and adds a status rule
     * from the tab key: "tp_all" adds none, "d" allows A or B, and any other key is upper-cased to
     * a status, e.g. tab "c" filters billstatus = "C". Non-blank search text adds a full-text
     * match over bill number, item name and item number. The date range is added last.
     */
    private QFilter getBillFilter(String key) {
        QFilter filter = getBillChannelFilter();
        switch (key) {
            case "tp_all":
                break;
            case "d":
                filter.and("billstatus", "in", billStatusArray);
                break;
            default:
                filter.and("billstatus", "=", key.toUpperCase());
        }

        MobileSearch search = this.getControl(op_ordersearch);
        String searchText = search.getText();
        // Whitespace-only text is treated as no search.
        if (searchText != null && !"".equals(searchText.trim())) {
            // The three fields are passed as one comma-separated string in a single array element.
            filter = filter.and(QMatches.ftlike(new String[]{searchText}, new String[]{
                    "billno,billentry.itemid.name,billentry.itemid.number"}));
        }
        setDateFilter(filter);
        return filter;
    }

    /**
     * 设置日期筛选。
     *
     * @param filter 筛选器
     */
    private void setDateFilter(QFilter filter) {
        // An explicit range applies only when both dates are set. With just one set, the preset
        // span below is used instead.
        Date startDate = (Date) this.getValue(startdate);
        Date endDate = (Date) this.getValue(enddate);

        if (startDate != null && endDate != null) {
            // Bounds are widened to the start of the first day and the end of the last day, so
            // both ends are inclusive.
            filter.and("instocktime", ">=", DateUtil.getDayFirst(startDate));
            filter.and("instocktime", "<=", DateUtil.getDayLast(endDate));
        } else {
            Object inbilldateSpan = this.getValue(inbilldatespan);
            // An empty span value falls back to "F", today.
            String selectDate = "F";
            if (!CommonUtils.isNull(inbilldateSpan)) {
                selectDate = inbilldateSpan.toString();
            }
            switch (selectDate) {
                case "A": //近一周
                    // minusDays(6) plus today gives seven calendar days; e.g. today the 10th
                    // starts the range at 00:00 on the 4th.
                    filter.and("instocktime", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(6))));
                    break;
                case "B": //本月
                    filter.and("instocktime", ">=", DateUtil.getDayFirst(DateUtil.getFirstDayOfMonth()));
                    break;
                case "C": //近三月
                    // Lower bound only: everything from 90 days back onward, future dates
                    // included.
                    filter.and("instocktime", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(90))));
                    break;
                // The day before yesterday: the range is bounded to that single day.
                case "D": //前天
                    filter.and("instocktime", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(2))));
                    filter.and("instocktime", "<", DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().minusDays(2))));
                    break;
                case "E": //昨天
                    filter.and("instocktime", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(1))));
                    filter.and("instocktime", "<", DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().minusDays(1))));
                    break;
                case "F": //今日
                // Any unrecognised span code is handled like "F" and limits the list to today.
                default:
                    filter.and("instocktime", ">=", DateUtil.getDayFirst(DateUtil.getNowDate()));
                    filter.and("instocktime", "<", DateUtil.getDayLast(DateUtil.getNowDate()));
                    break;
                // Tomorrow: only bills with a stock-in time on the next calendar day.
                case "G": //明天
                    filter.and("instocktime", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().plusDays(1))));
                    filter.and("instocktime", "<", DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().plusDays(1))));
                    break;
            }
        }
    }

    /**
     * 查看渠道人员权限
     * @return
     */
    private QFilter getBillChannelFilter(){
        QFilter filter = null;
        List<Long> channelIds =CUserHelper.getAuthorizedChannelIdList();
        // A null or empty channel list gives a filter on channel id 0 instead of a list filter, so
        // the user only sees bills with channel id 0.
        if (null != channelIds && channelIds.size() >0){
            filter = new QFilter("inchannelid","in",channelIds);
        }else {
            filter = new QFilter("inchannelid","=",0L);
        }
        return filter;
    }
    /**
     * 页面查询加载插件，查询表单列表时，进行二次开发
     */
	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
	}

}
