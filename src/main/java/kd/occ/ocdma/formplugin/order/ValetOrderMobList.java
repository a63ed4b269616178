/*
 * Mobile list of channel supply sales orders for the logged-in sales channel. The list is filtered
 * by the current tab and by bill-number search text. Tab changes, search clicks and the first load
 * all rebuild the filter through getListFilter and refresh the list. Audit, unaudit, unsubmit and
 * business-close are run against ocbsoc_saleorder for the selected row once the list operation
 * finishes. Confirm delivery is blocked for one bill type, and otherwise opens a floating outbound
 * form. Clicking a row opens the order in a floating view form.
 */
package kd.occ.ocdma.formplugin.order;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class ValetOrderMobList extends OcdmaFormMobPlugin implements TabSelectListener,
		MobileSearchTextChangeListener, ListRowClickListener {

	private static final String SEARCHAP = "searchap";
	private static final String BILLLISTAP = "billlistap";
	private static final String TABAP = "tabap";
	private static final String TAB_ALL = "tab_all";
	private static final String TAB_AUDIT = "tab_audit";
	private static final String TAB_UNAUDIT = "tab_unaudit";
	private static final String TAB_DELIVERY = "tab_delivery";

	private static final String OP_AUDIT = "audit";
	private static final String OP_UNAUDIT = "unaudit";
	private static final String OP_BIZCLOSE = "bizclose";
	private static final String OP_CONFIRMDELIVERY = "confirmdelivery";
	private static final String OP_UNSUBMIT = "unsubmit";

	@Override
	public void registerListener(EventObject e) {
		// Registers this plugin on the tab, search and list controls before the base class
		// registers its own listeners.
		this.addTabSelectListener(this, TABAP);
		MobileSearch search = getControl(SEARCHAP);
		search.addMobileSearchTextChangeListener(this);
		BillList billList = getControl(BILLLISTAP);
		billList.addListRowClickListener(this);
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Tab tab = getControl(TABAP);
		// The all tab is selected and activated before the first refresh, because getListFilter
		// reads the current tab to choose the status condition.
		tab.selectTab(TAB_ALL);
		tab.activeTab(TAB_ALL);
		refreshBillList();
		super.afterCreateNewData(e);
	}

	/**
	 * 搜索框的点击事件，查询
	 */
	@Override
	public void click(MobileSearchTextChangeEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case SEARCHAP:
				refreshBillList();
				break;
		}
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		// The key is lower-cased before comparison, so a tab control whose key differs only in
		// case still matches TABAP.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();

		switch (key) {
			case TABAP:
				refreshBillList();
				break;
		}
	}

	private void refreshBillList() {
		BillList billList = this.getControl(BILLLISTAP);
		MobileControlUtils.BillListRefresh(billList, new QFilter[]{getListFilter()});
	}

	private QFilter getListFilter() {
		// 渠道订货类
		QFilter filter = new QFilter("supplyrelation", QCP.equals, ChannelSupplyRelation.SUPPLY_CHANNEL.getValue());

		// 销售渠道
		filter.and("salechannelid", QCP.equals, B2BUserHelper.getLoginChannelId());

		//选项卡
        Tab tab = this.getControl(TABAP);
        String curTab = tab.getCurrentTab();
		// An unknown or empty current tab adds no status condition, so only the supply-relation
		// and channel filters apply.
		if(TAB_ALL.equals(curTab)){
			// 单据状态
			filter.and("billstatus", QCP.in, Arrays.asList(
					SaleOrderStatus.SUBMIT.getValue(),
					SaleOrderStatus.AUDIT.getValue(),
					SaleOrderStatus.PART_DELIVERY.getValue(),
					SaleOrderStatus.ALL_DELIVERY.getValue(),
					SaleOrderStatus.COMPLETED.getValue()));
		} else if(TAB_AUDIT.equals(curTab)){
			// 单据状态
			filter.and("billstatus", QCP.equals, SaleOrderStatus.SUBMIT.getValue());
		} else if(TAB_UNAUDIT.equals(curTab)){
			// 单据状态
			filter.and("billstatus", QCP.equals, SaleOrderStatus.AUDIT.getValue());
		} else if(TAB_DELIVERY.equals(curTab)){
			// 单据状态
			filter.and("billstatus", QCP.in, Arrays.asList(SaleOrderStatus.AUDIT.getValue(), SaleOrderStatus.PART_DELIVERY.getValue()));
		}

		//查询框上输入的关键字（单据编号）
		MobileSearch search = this.getControl(SEARCHAP);
		String searchText = search.getText();
		// Blank or whitespace-only text adds no condition. Otherwise a full-text match on billno
		// is combined with the other conditions.
		if(searchText != null && !"".equals(searchText.trim())){
			filter = filter.and(QMatches.ftlike(new String[]{searchText}, new String[]{"billno"}));
		}
		return filter;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String opKey = operate.getOperateKey();
		switch (opKey) {
			case OP_CONFIRMDELIVERY:
				BillList billList = this.getControl(BILLLISTAP);
				// The primary key comes from the list's current row, so confirm delivery acts on
				// the last focused order, not on a multi-row selection.
				Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

				String selectProperties = String.join(",", "id", "billno", "billtypeid");
				QFilter filter = new QFilter("id", "=", pkId);
				DynamicObject data = BusinessDataServiceHelper.loadSingle("ocbsoc_saleorder",
						selectProperties, filter.toArray());
				// When the loaded order's bill type id equals this fixed value, the operation is
				// cancelled and the error names the order by bill number. The check runs before
				// the base class sees the operation.
				if (data.getLong("billtypeid_id") == 1415086868680214528L) {
					// 若为渠道直送订单，不允许确认发货
					String billNo = data.getString("billno");
					this.getView().showErrorNotification(String.format("订单：%s渠道直送订单不能确认发货，请检查。", billNo));
					evt.setCancel(true);
					return;
				}

				break;
		}

		super.beforeDoOperation(evt);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String opKey = args.getOperateKey();
		switch (opKey) {
			case OP_AUDIT:
			case OP_UNAUDIT:
			case OP_UNSUBMIT:
			case OP_BIZCLOSE:
				BillList billList = this.getControl(BILLLISTAP);
				Object id = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

				OperateOption operateOption = CommonUtils.getOperateOption();
				// The list operation only triggers this step. The same operation key is then
				// executed on the selected order, with options from CommonUtils.getOperateOption.
				OperationResult result = OperationServiceHelper.executeOperate(opKey, "ocbsoc_saleorder", new Object[]{id}, operateOption);
				if (!result.isSuccess()) {
					this.getView().showErrorNotification(OperationResultUtil.getErrorInfoMsg(result));
				}
				// The list is refreshed whether or not the operation succeeded, so the shown
				// status matches what was saved.
				refreshBillList();
				break;

			case OP_CONFIRMDELIVERY:
				billList = this.getControl(BILLLISTAP);
				Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

				MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
				mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
				mobileFormShowParameter.setFormId("ocdma_channeloutbill_add");
				mobileFormShowParameter.setStatus(OperationStatus.ADDNEW);
				// The order id is passed as a string under orderid. The close callback key equals
				// OP_CONFIRMDELIVERY, so a close handler can tell this form apart from the view
				// form.
				mobileFormShowParameter.setCustomParam("orderid", pkId.toString());
				mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OP_CONFIRMDELIVERY));

				this.getView().showForm(mobileFormShowParameter);
				break;
		}

		super.afterDoOperation(args);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		BillList billList = this.getControl(BILLLISTAP);
		Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

		MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
		mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		mobileFormShowParameter.setFormId("ocdma_saleorder_view");
		mobileFormShowParameter.setStatus(OperationStatus.VIEW);
		// Unlike the outbound form, which gets a string, the view form receives the raw primary
		// key object under orderId.
		mobileFormShowParameter.setCustomParam("orderId", pkId);
		mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, "ocdma_saleorder_view"));

		this.getView().showForm(mobileFormShowParameter);
		ListRowClickListener.super.listRowClick(evt);
	}
}
