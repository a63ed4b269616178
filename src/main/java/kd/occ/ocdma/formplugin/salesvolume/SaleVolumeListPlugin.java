/*
 * Drives a mobile list of sales volume bills ("occbo_salevolume"). Every tab switch, search, date
 * change, new-data event and successful operation rebuilds one filter and reloads the list:
 * authorized channels, the tab's bill status, the search text and a date window. The buttons act
 * on the list's currently selected row, and what each one may do depends on that row's status
 * letter. The detail form "ocdma_salevolume_add" opens floating, and its close callback decides
 * whether the list reloads.
 */
package kd.occ.ocdma.formplugin.salesvolume;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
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
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobBusinessPlugin;

/**
 * 移动端终端销量列表
 */
public class SaleVolumeListPlugin extends OcbaseFormMobBusinessPlugin implements TabSelectListener, MobileSearchTextChangeListener, CreateListDataProviderListener, ListRowClickListener {
    /**
     * Statuses shown together on tab "B". Here A is the only status that may be edited or deleted,
     * and B the only one that may be unsubmitted.
     */
    private static final String[] billStatusArray = new String[]{"A", "B"};
    /** Tab容器 */
    private static final String KEY_TABAP = "tabap";
    /** 单据列表 */
    private static final String KEY_BILLLISTAP = "billlistap";
    /**
     * 一键生效
     */
    private static final String BTN_ONEBILL = "btn_onebill";
    /**
     * 删除
     */
    private static final String BTN_DELETE = "btn_delete";
    /**
     * 创建
     */
    private static final String BTN_ADD = "btn_add";
    /**
     * 编辑
     */
    private static final String BTN_EDIT = "btn_edit";
    /**
     * 撤销
     */
    private static final String BTN_UNSUBMIT = "btn_unsubmit";
    /**
     * 查找框
     */
    private static final String KEY_BILLSEARCH = "billsearch";
    /**
     * 时间筛选框
     */
    private static final String KEY_BILLDATESPAN = "billdatespan";
    /**
     * 开始时间
     */
    private static final String KEY_STARTDATE = "startdate";
    /**
     * 结束时间
     */
    private static final String KEY_ENDDATE = "enddate";
    /**
     * Custom parameter that carries the selected row's primary key to the detail form. It is null
     * when the form opens in ADDNEW status.
     */
    private static final String KEY_BILLID = "billid";


    // 新增
    private static final String P_ocdma_salevolume_add = "ocdma_salevolume_add";

    @Override
    public void initialize() {
        super.initialize();
        // The list is registered as a data provider listener, but createListDataProvider is empty,
        // so the list keeps its default provider.
        BillList billList = this.getControl(KEY_BILLLISTAP);
        billList.addCreateListDataProviderListener(this);
    }

    /**
     * 注册监听事件
     **/
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addTabSelectListener(this, KEY_TABAP);
        // 绑定按钮事件
        addClickListeners(BTN_ADD, BTN_ONEBILL, BTN_DELETE, BTN_EDIT, BTN_UNSUBMIT);
        // Pressing enter in the search box reaches click(MobileSearchTextChangeEvent), and
        // clicking a list row reaches listRowClick.
        MobileSearch search = this.getControl(KEY_BILLSEARCH);
        search.addMobileSearchTextChangeListener(this);
        BillList billList = this.getControl(KEY_BILLLISTAP);
        billList.addListRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Loads the list for the first time, using the initial tab and date span values.
        refreshBillList();
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String ctlKey = ((Control) evt.getSource()).getKey();
        BillList billList = this.getControl(KEY_BILLLISTAP);
        // The selected row is read once, and each branch reads its status from it. The unsubmit
        // branch reads the row again from the list instead.
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        switch (ctlKey) {
            case BTN_ONEBILL:
                // 一键生效
                String billStatus = selectedRow.getBillStatus();
                // Status A is submitted and then audited, while other statuses go straight to
                // audit; the rules are in operateOneBill.
                operateOneBill(billStatus);
                break;
            case BTN_EDIT:
                // 编辑
                billStatus = selectedRow.getBillStatus();
                if (StringUtils.equals(billStatus, "A")) {
                    showForm(OperationStatus.EDIT);
                } else {
                    this.getView().showTipNotification("只能修改暂存的销量开单。");
                }
                break;
            case BTN_DELETE:
                // 删除
                billStatus = selectedRow.getBillStatus();
                if (StringUtils.equals(billStatus, "A")) {
                    // The callback id BTN_DELETE is how confirmCallBack recognises this dialog
                    // when it closes. The delete itself runs only there.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_DELETE, this);
                    this.getView().showConfirm("是否删除选中销量开单？", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                } else {
                    this.getView().showTipNotification("只能删除暂存的销量开单。");
                }
                break;
            case BTN_UNSUBMIT:
                // 撤销
                billStatus = billList.getCurrentSelectedRowInfo().getBillStatus();
                if (StringUtils.equals(billStatus, "B")) {
                    // An empty primary key means no row is selected. In that case a tip is shown
                    // and no operation runs.
                    Object billid = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                    if (ObjectUtils.isEmpty(billid)) {
                        this.getView().showTipNotification("请选中数据行。");
                    } else {
                        Object objectIds[] = {billid};
                        OperateOption option = CommonUtils.getOperateOption();
                        // Unsubmits only the selected bill, using the shared default operate
                        // option. A failure shows the full operation result, and a success reloads
                        // the list so the row moves to its new status.
                        OperationResult result = OperationServiceHelper.executeOperate("unsubmit", "occbo_salevolume", objectIds, option);
                        if (!result.isSuccess()) {
                            this.getView().showOperationResult(result);
                        } else {
                            this.getView().showSuccessNotification("撤销成功");
                            refreshBillList();
                        }
                    }
                } else {
                    this.getView().showTipNotification("只有已提交状态的订单才能撤销。");
                }
                break;
        }
    }

    /**
     * 查询回车事件
     *
     * @param evt 事件
     */
    public void click(MobileSearchTextChangeEvent evt) {
        String ctrlKey = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(ctrlKey, KEY_BILLSEARCH)) {
            refreshBillList();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        switch (opKey) {
            // The "new" operation opens the detail form in ADDNEW status, so no bill id is passed.
            // Every other operation key only falls through to the base class.
            case "new":
                showForm(OperationStatus.ADDNEW);
                break;
            default:
                break;
        }
        super.afterDoOperation(args);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
        // Opens the clicked bill read-only. Because showForm reads the current selected row, this
        // relies on the click having already selected that row.
        showForm(OperationStatus.VIEW);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            // Any of the three date fields reloads the list; changes to other properties are
            // ignored.
            case KEY_STARTDATE:
            case KEY_ENDDATE:
            case KEY_BILLDATESPAN:
                refreshBillList();
                break;
        }
    }

    /**
     * @param tabSelectEvent 事件
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The filter reads the newly current tab, so switching tabs changes the status condition.
        refreshBillList();
    }

    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, P_ocdma_salevolume_add)) {
            // The detail form returns its status when it closes. A VIEW close skips reloading,
            // since nothing changed. Any other status, including a null return, goes on to the
            // reload.
            OperationStatus opStatus = (OperationStatus) closedCallBackEvent.getReturnData();
            if (opStatus == OperationStatus.VIEW) {
                return;
            }
            String billDateSpan = (String) this.getModel().getValue(KEY_BILLDATESPAN);
            // After an add or edit, the list is moved to today's window. If the span is already F,
            // it reloads directly. Otherwise, setting F raises propertyChanged for billdatespan,
            // which does the reload, so the list is reloaded only once.
            if (StringUtils.equals(billDateSpan, "F")) {
                refreshBillList();
            } else {
                this.setValue(KEY_BILLDATESPAN, "F");
            }
        }
    }
    
    /**
     * 对话框关闭
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only an explicit Yes goes on to the delete.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        if (StringUtils.equals(callBackId, BTN_DELETE)) {
            BillList billList = this.getControl(KEY_BILLLISTAP);
            Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            // The bill is reloaded by the key of the row that is still selected. If the delete
            // fails, its result is shown and the list is not refreshed.
            DynamicObject salesVolume = BusinessDataServiceHelper.loadSingle(pkId, "occbo_salevolume");
            OperationResult delResult = OperationUtil.invokeOperation(salesVolume, "delete");
            if (delResult.isSuccess()) {
                refreshBillList();
            } else {
                this.getView().showOperationResult(delResult);
            }
        }
    }

    /**
     * 显示单据
     *
     * @param operationStatus
     */
    private void showForm(OperationStatus operationStatus) {
        Object pkId = null;
        BillList billList = this.getControl(KEY_BILLLISTAP);
        // Only EDIT and VIEW need an existing bill, so ADDNEW leaves pkId null.
        if (operationStatus.equals(OperationStatus.EDIT) || operationStatus.equals(OperationStatus.VIEW)) {
            pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        }
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId(P_ocdma_salevolume_add);
        mobileFormShowParameter.setStatus(operationStatus);
        mobileFormShowParameter.setCustomParam(KEY_BILLID, pkId);
        // The action id matches the form id, so closedCallBack can tell this form's close apart
        // from others.
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, P_ocdma_salevolume_add));
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * 一键生效
     * @param billStatus
     */
    private void operateOneBill(String billStatus) {
        BillList billList = this.getControl(KEY_BILLLISTAP);
        Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // A blank status or status C ends here without any operation or message.
        if (StringUtils.isEmpty(billStatus) || StringUtils.equals(billStatus, "C")) {
        } else {
            // One option, with the "ishasright" variable set to "true", is shared by both the
            // submit and audit calls below.
            OperateOption option = CommonUtils.getOperateOption(true);
            option.setVariableValue("ishasright", String.valueOf(true));

            // 提交
            if (StringUtils.equals(billStatus, "A")) {
                // For status A, the bill must be submitted before it can be audited. A failed
                // submit shows its messages and stops, so no audit is tried. For example, an A
                // bill runs submit, then audit, then the success message and a reload, while a B
                // bill runs only the audit.
                OperationResult result = OperationServiceHelper.executeOperate("submit", "occbo_salevolume", new Object[]{pkId}, option);
                if (!result.isSuccess()) {
                    showMessage(result);
                    return;
                }
            }
            // 审核
            OperationResult result = OperationServiceHelper.executeOperate("audit", "occbo_salevolume", new Object[]{pkId}, option);
            if (!result.isSuccess()) {
                showMessage(result);
                return;
            }
            this.getView().showMessage("操作成功。");
            refreshBillList();
        }
    }

    /**
     * 刷新单据列表
     */
    private void refreshBillList() {
        BillList billList = this.getControl(KEY_BILLLISTAP);
        Tab tab = this.getControl(KEY_TABAP);
        // The current tab key decides which bill status condition getBillFilter adds.
        String curTabKey = tab.getCurrentTab();

        MobileControlUtils.BillListRefresh(billList, new QFilter[]{getBillFilter(curTabKey)});
    }

    /**
     * 获取单据过滤
     */
    private QFilter getBillFilter(String tabKey) {
        // 获取单据过滤条件
        List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
        // The base condition limits rows to the user's authorized channels. When that list is null
        // or empty, it falls back to the condition channel = 0L.
        QFilter qFilter;
        if (channelIds != null && channelIds.size() > 0) {
            qFilter = new QFilter("channel", "in", channelIds);
        } else {
            qFilter = new QFilter("channel", "=", 0L);
        }
        // 单据状态过滤
        if (StringUtils.equals(tabKey.toUpperCase(), "B")) {
            qFilter.and("billstatus", "in", billStatusArray);
        } else if (StringUtils.equals(tabKey.toUpperCase(), "C")) {
            qFilter.and("billstatus", "=", "C");
        }
        MobileSearch search = this.getControl(KEY_BILLSEARCH);
        String searchText = search.getText();
        // Null, blank or whitespace-only text adds no full-text condition, and non-blank text is
        // matched untrimmed across bill number, member phone, member name and item name and number.
        if (searchText != null && StringUtils.isNotEmpty(searchText.trim())) {
            qFilter.and(QMatches.ftlike(new String[]{searchText}, new String[]{"billno,vipphone,vipname,entryentity.item.name,entryentity.item.number"}));
        }
        // The date window is added last. All conditions are joined with and, so a row must pass
        // every one of them.
        setDateFilter(qFilter);

        return qFilter;
    }

    /**
     * 设置时间过滤
     */
    private void setDateFilter(QFilter filter) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Date startDate = DynamicObjectUtils.getDate(dataEntity, KEY_STARTDATE);
        Date endDate = DynamicObjectUtils.getDate(dataEntity, KEY_ENDDATE);
        // The preset span is used only when the start or end date is missing. When both are set,
        // the explicit range below takes over and the span is ignored.
        if (startDate == null || endDate == null) {
            String selectDate = CommonUtils.convertObjectToString(this.getValue(KEY_BILLDATESPAN));
            switch (selectDate) {
                // 最近七天
                case "A":
                    // Today counts as one of the seven days, so the window starts at the beginning
                    // of the day six days back. There is no upper bound, so later business dates
                    // also match.
                    filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(6))));
                    break;
                // 本月
                case "B":
                    // Lower bound only: from the start of the first day of the current month
                    // onward.
                    filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.getFirstDayOfMonth()));
                    break;
                // 最近三个月
                case "C":
                    // Lower bound only, starting 90 days before now at the start of that day.
                    filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(90))));
                    break;
                // 前天
                case "D":
                    // The window covers one calendar day, from the start of the day two days ago
                    // up to but not including its day-last value.
                    filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(2))));
                    filter.and("bizdate", "<", DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().minusDays(2))));
                    break;
                // 昨天
                case "E":
                    // The same one-day window as above, applied to the previous day.
                    filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(1))));
                    filter.and("bizdate", "<", DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().minusDays(1))));
                    break;
                // 明天
                case "G":
                    // The same one-day window, applied to the following day.
                    filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().plusDays(1))));
                    filter.and("bizdate", "<", DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().plusDays(1))));
                    break;
                // 今天
                case "F":
                default:
                    // F, and any value not listed above, filters to today's one-day window.
                    filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.getNowDate()));
                    filter.and("bizdate", "<", DateUtil.getDayLast(DateUtil.getNowDate()));
                    break;
            }
        } else {
            // 开始时间至结束时间
            filter.and("bizdate", ">=", DateUtil.getDayFirst(startDate));
            filter.and("bizdate", "<=", DateUtil.getDayLast(endDate));
        }
    }

    /**
     * 显示提示信息
     **/
    private void showMessage(OperationResult result) {
        // Successful results show nothing.
        if (result.isSuccess()) {
            return;
        }
        // General error infos take priority. Their messages are joined with commas into one error
        // notification, and the validation results are then not examined.
        List<OperateErrorInfo> allError = result.getAllErrorInfo();
        if (!allError.isEmpty()) {
            List<String> allErrorMessageList = new ArrayList<>(1);
            for (OperateErrorInfo error : allError) {
                allErrorMessageList.add(error.getMessage());
            }
            this.getView().showErrorNotification(String.join(",", allErrorMessageList));
            return;
        }

        // Otherwise, validation errors are sorted by level, and only the most severe non-empty
        // level is shown, in the order fatal, then error, then warning. For example, one fatal
        // error and two warnings show only the fatal message.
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
                        break;
                }
            }
        }

        if (!fatalErrorMessageList.isEmpty()) {
            this.getView().showErrorNotification(String.join(",", fatalErrorMessageList));
        } else if (!errorMessageList.isEmpty()) {
            this.getView().showErrorNotification(String.join(",", errorMessageList));
        } else if (!warningMessageList.isEmpty()) {
            // Warnings appear as a plain message, not an error notification. If no level has any
            // messages, the result's own message is shown as an error, provided it is not empty.
            this.getView().showMessage(String.join(",", warningMessageList));
        } else if (StringUtils.isNotEmpty(result.getMessage())) {
            this.getView().showErrorNotification(result.getMessage());
        }
    }
}
