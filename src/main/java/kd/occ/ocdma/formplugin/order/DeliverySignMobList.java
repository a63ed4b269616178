/*
 * Lists delivery records where the login channel is the customer or the receiving channel, with a
 * not-signed tab for status B or D and a signed tab for status C. Initial load, tab switches and
 * search changes all rebuild the filter from the current tab and search text, then refresh the
 * list. A row click opens the detail form, completesign runs the "sign" operation on the selected
 * record, and itemsign opens a sign form with a close callback. A custom data provider fills each
 * row's remark with the owner or sales org name.
 */
package kd.occ.ocdma.formplugin.order;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class DeliverySignMobList extends OcdmaFormMobPlugin
		implements TabSelectListener, MobileSearchTextChangeListener, ListRowClickListener, CreateListDataProviderListener {
	private static final String SEARCHAP = "searchap";
	private static final String BILLLISTAP = "billlistap";
	private static final String TABAP = "tabap";
	private static final String TAB_NOTSIGN = "tab_notsign";
	private static final String TAB_SIGN = "tab_sign";
	private static final String OP_COMPLETESIGN = "completesign";
	private static final String OP_ITEMSIGN = "itemsign";

	@Override
	public void initialize() {
		super.initialize();
		BillList billList = this.getControl(BILLLISTAP);
		// Attaches the list to createListDataProvider so every page fetch goes through the
		// remark-filling provider.
		billList.addCreateListDataProviderListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		this.addTabSelectListener(this, new String[] { TABAP });
		MobileSearch search = this.getControl(SEARCHAP);
		search.addMobileSearchTextChangeListener(this);
		BillList billList = this.getControl(BILLLISTAP);
		billList.addListRowClickListener(this);
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Tab tab = this.getControl(TABAP);
		// The not-signed tab is chosen before the first refresh because getListFilter reads the
		// current tab.
		tab.selectTab(TAB_NOTSIGN);
		tab.activeTab(TAB_NOTSIGN);
		this.refreshBillList();
		super.afterCreateNewData(e);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		BillList billList = this.getControl(BILLLISTAP);
		Object billid = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
		mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		mobileFormShowParameter.setFormId("ocdma_deliverydetail");
		// The primary key is sent as a string; DeliveryDetailMobPlugin parses it back with
		// Long.parseLong.
		mobileFormShowParameter.setCustomParam("billid", billid.toString());
		this.getView().showForm(mobileFormShowParameter);
		ListRowClickListener.super.listRowClick(evt);
	}

	@Override
	public void click(MobileSearchTextChangeEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case SEARCHAP:
			// The new search text is not passed along; getListFilter reads it from the control.
			this.refreshBillList();
			break;
		}
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		// The key is lowercased before it is compared with TABAP.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		switch (key) {
		case TABAP:
			this.refreshBillList();
			break;
		}
	}

	/**
	 * 刷新单据列表
	 */
	private void refreshBillList() {
		BillList billList = this.getControl(BILLLISTAP);
		MobileControlUtils.BillListRefresh(billList, new QFilter[] { this.getListFilter() });
	}

	/**
	 * 单据列表过滤条件
	 */
	private QFilter getListFilter() {
		// The channel match is an OR of customer and receivechannelid; the status and search
		// conditions are then joined with AND.
		QFilter filter = new QFilter("customer", "=", B2BUserHelper.getLoginChannelId());
		filter.or(new QFilter("receivechannelid", "=", B2BUserHelper.getLoginChannelId()));
		Tab tab = this.getControl(TABAP);
		String curTab = tab.getCurrentTab();
		// 按当前标签过滤单据状态
		if (TAB_NOTSIGN.equals(curTab)) {
			filter.and("billstatus", "in", new String[] { "B", "D" });
		} else if (TAB_SIGN.equals(curTab)) {
			filter.and("billstatus", "in", new String[] { "C" });
		}
		MobileSearch search = this.getControl(SEARCHAP);
		// 拼过滤条件
		String searchText = search.getText();
		// Empty or whitespace-only text adds no condition. Otherwise the untrimmed text is
		// full-text matched against billno.
		if (searchText != null && !"".equals(searchText.trim())) {
			filter = filter.and(QMatches.ftlike(new String[] { searchText }, new String[] { "billno" }));
		}
		return filter;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String opKey = args.getOperateKey();
        switch (opKey) {
            case OP_COMPLETESIGN:
                BillList billList = this.getControl(BILLLISTAP);
                final Object id = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

                final OperateOption operateOption = CommonUtils.getOperateOption();

                DynamicObjectType type = MetadataServiceHelper.getDataEntityType("ocbsoc_delivery_record");
                // The selected record is reloaded with its full entity type so the sign operation
                // receives complete data.
                DynamicObject[] deliveryDataArray = BusinessDataServiceHelper.load(new Object[]{id}, type);

                // The completesign variable set to "true" travels to the "sign" operation inside
                // the option.
                operateOption.setVariableValue(OP_COMPLETESIGN, "true");

                OperationResult result = OperationServiceHelper.executeOperate(
                        "sign",
                        "ocbsoc_delivery_record",
                        deliveryDataArray,
                        operateOption);
                if (!result.isSuccess()) {
                    this.getView().showErrorNotification(OperationResultUtil.getErrorInfoMsg(result));
                } else {
                    // The message uses the reloaded record's billno. The list is refreshed after
                    // success or failure, so a signed bill moves to the signed tab.
                    this.getView().showSuccessNotification(
                            String.format(
                                    "单据:%s，签收成功",
                                    deliveryDataArray[0].getString("billno")));
                }
                this.refreshBillList();
                break;
            case OP_ITEMSIGN:
                billList = this.getControl(BILLLISTAP);
                final Object pkVal = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
                mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                mobileFormShowParameter.setFormId("ocdma_saleorder_sign");
                mobileFormShowParameter.setCustomParam("deliveryid", pkVal.toString());
                // The close callback is tagged OP_ITEMSIGN so its return can be told apart from
                // other closings.
                mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OP_ITEMSIGN));
                this.getView().showForm(mobileFormShowParameter);
                break;
            default:
                break;
        }
		super.afterDoOperation(args);
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs evt) {
		evt.setListDataProvider(new ListDataProvider(){

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// Takes the base provider's rows for this page, then post-processes them.
				DynamicObjectCollection rows = super.getData(start, limit);	//根据实体属性取值
				
				if (rows.isEmpty()) {
					return rows;	//没有数据不执行后续代码
				}
				
				for(DynamicObject row: rows) {
					//无货主时显示销售组织名称，否则显示货主名称
					if (row.getDynamicObject("owner") == null) {
						row.set("remark", row.getString("saleorgid.name"));
					} else {
						row.set("remark", row.getString("owner.name"));
					}
					
				}
				return rows;
			}
			
		});
	}
	
}
