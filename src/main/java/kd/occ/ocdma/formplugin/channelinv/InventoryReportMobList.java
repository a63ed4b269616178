/*
 * Drives a mobile list of inventory report bills, limited to the channels the current user is
 * authorized for. Tabs filter by bill status, and a search box adds a full-text match on billno.
 * Both rebuild the list filter through getBillFilter. Clicking a row or running "new" or "modify"
 * opens the ocdma_inventoryreport form as a floating window, with a close callback that refreshes
 * the list. Delete, submit, unsubmit and audit run directly on the selected row against
 * "ococic_inventoryreport", and the list refreshes afterwards.
 */
package kd.occ.ocdma.formplugin.channelinv;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class InventoryReportMobList extends OcdmaFormMobPlugin implements TabSelectListener, ListRowClickListener, MobileSearchTextChangeListener {

    private static final String SEARCHAP= "searchap";
    private static final String BILLLISTAP= "billlistap";
    private static final String TABAP= "tabap";

    /**
     * Tab keys. They must match the tab ids on the form and any "opkey" value passed in to open a
     * given tab.
     */
    private static final String TAB_ALL="all";
    private static final String TAB_A ="status_a";
    private static final String TAB_B ="status_b";
    private static final String TAB_C ="status_c";
    private static final String PAGE_EDIT ="ocdma_inventoryreport";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tab, search and list listeners are all registered here so that tabSelected, click
        // and listRowClick receive their events.
        this.addTabSelectListener(this, TABAP);
        // 搜索框事件
        MobileSearch search = this.getView().getControl(SEARCHAP);
        search.addMobileSearchTextChangeListener(this);

        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.addListRowClickListener(this);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILLLISTAP);
        // The clicked row's primary key is passed to the edit form as "billid".
        Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

        MobileFormShowParameter mobileFormShowParameter= new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId(PAGE_EDIT);
        // Only a row whose bill status is "A" opens in edit mode. Every other status opens
        // read-only.
        if(BillStatus.A.toString().equals(billList.getCurrentSelectedRowInfo().getBillStatus())){
            mobileFormShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            mobileFormShowParameter.setStatus(OperationStatus.VIEW);
        }
        mobileFormShowParameter.setCustomParam("billid",pkId);
        // The "modify" action id makes closedCallBack refresh the list when this form closes.
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this,"modify"));
        this.getView().showForm(mobileFormShowParameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据传入参数切换页签
        Object opKey=this.getParameter("opkey");
        // An "opkey" parameter selects the starting tab, for example "status_b" opens on submitted
        // bills. The tab is both selected and activated.
        if (StringUtils.isNotNull(opKey)) {
            Tab tab = this.getView().getControl(TABAP);
            String tbKey = opKey.toString();
            tab.selectTab(tbKey);
            tab.activeTab(tbKey);
        }

        // The refresh reads the tab's current key, so it must run after the tab switch above.
        refreshBillList();

    }

    // 获取单据查询条件
    private QFilter getBillFilter(String tabKey) {
        List<Long> authorityCustomerList = CUserHelper.getAuthorizedChannelIdList();
        // Every query is limited to bills whose report channel is among the user's authorized
        // channels, whichever tab is active.
        QFilter filter = new QFilter("reportchannelid","in",authorityCustomerList);
        switch (tabKey) {
            case TAB_A: {
                filter.and("billstatus", "=", Status.SAVED.toString());
                break;
            }
            case TAB_B: {
                filter.and("billstatus", "=", Status.SUBMITED.toString());
                break;
            }
            case TAB_C: {
                filter.and("billstatus", "=", Status.AUDITED.toString());
                break;
            }
            // The "all" tab, and any key not listed here, keep only the channel condition.
            case TAB_ALL: {
                break;
            }
            default:
                break;
        }

        MobileSearch search = this.getView().getControl(SEARCHAP);
        String searchText = search.getText();
        // Blank or whitespace-only search text adds no condition. Other text is matched untrimmed
        // by full-text like on billno.
        if (searchText != null && !"".equals(searchText.trim())) {
            filter = filter.and(QMatches.ftlike(new String[]{searchText}, new String[]{"billno"}));
        }
        return filter;
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "new": {
                MobileFormShowParameter mobileFormShowParameter= new MobileFormShowParameter();
                mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                mobileFormShowParameter.setFormId(PAGE_EDIT);
                // A new bill opens in ADDNEW mode. The "new" callback id makes closing it refresh
                // the list.
                mobileFormShowParameter.setStatus(OperationStatus.ADDNEW);
                mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this,"new"));
                this.getView().showForm(mobileFormShowParameter);
                break;
            }
            case "modify": {
                BillList billList = this.getView().getControl(BILLLISTAP);
                // "modify" always opens the selected row in EDIT mode, whatever its bill status.
                // Row clicks, by contrast, choose edit or view from the status.
                Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

                MobileFormShowParameter mobileFormShowParameter= new MobileFormShowParameter();
                mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                mobileFormShowParameter.setFormId(PAGE_EDIT);
                mobileFormShowParameter.setStatus(OperationStatus.EDIT);
                mobileFormShowParameter.setCustomParam("billid",pkId);
                mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this,"modify"));
                this.getView().showForm(mobileFormShowParameter);
                break;
            }
            case "delete":
            case "submit":
            case "unsubmit":
            case "audit":
            {
                BillList billList = this.getView().getControl(BILLLISTAP);
                Object id = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                // The operation runs with the mutex option from CommonUtils on the selected bill
                // id only.
                OperateOption operateOption = CommonUtils.getMutexOperateOption();
                OperationResult result = OperationServiceHelper.executeOperate(opKey, "ococic_inventoryreport" , new Object[]{id}, operateOption);
                // A failed operation shows its error text. The list is refreshed after both
                // success and failure.
                if (!result.isSuccess()) {
                    this.getView().showErrorNotification(OperationResultUtil.getErrorInfoMsg(result));

                }
                // 刷新列表
                this.refreshBillList();
                break;
            }
            default:
                break;
        }
        super.afterDoOperation(args);
    }
    /**
     * Shared refresh path. It rebuilds the filter from whichever tab is current and the present
     * search text.
     */
    private void refreshBillList() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        Tab tab  = this.getView().getControl(TABAP);
        String curTabKey = tab.getCurrentTab();
        MobileControlUtils.BillListRefresh(billList, new QFilter[]{this.getBillFilter(curTabKey)});
    }

    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {

        // Only events from the "searchap" control trigger a refresh.
        String key= ((Control)mobileSearchTextChangeEvent.getSource()).getKey();
        switch(key){
            case SEARCHAP:
                refreshBillList();
                break;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The source key is lowercased before it is compared with "tabap". The filter uses the tab
        // key carried in the event.
        String tabKey=((Control)tabSelectEvent.getSource()).getKey().toLowerCase();
        switch (tabKey) {
            case TABAP: {
                BillList billList = this.getView().getControl(BILLLISTAP);
                MobileControlUtils.BillListRefresh(billList, new QFilter[]{this.getBillFilter(tabSelectEvent.getTabKey())});
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the "modify" and "new" callbacks refresh the list. Other action ids pass straight
        // to the base handler.
        String key= closedCallBackEvent.getActionId();
        switch(key){
            case "modify":
            case "new":
                refreshBillList();
                break;
        }

        super.closedCallBack(closedCallBackEvent);
    }

}
