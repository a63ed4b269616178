/*
 * Runs the mobile page where the logged-in user picks the current order channel and supplier,
 * jumps to the sales-order list, or logs out. New data fills the channel from the login channel
 * and the supplier from the channel authorization. Both F7 pickers are filtered: the channel
 * picker by authorized, enabled channels, and the supplier picker by the chosen channel. Each
 * accepted change is pushed back through UserInfoHelper.updateLoginCustomer. Order shortcut clicks
 * open ocdma_saleorder_list inside the parent view and switch the parent's tab controls, so the
 * channel must be set before a supplier can be picked.
 */
package kd.occ.ocdma.formplugin.mine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

public class MinePlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {
	private static final String F_channelid = "channelid";

	private static final String F_supplierid = "supplierid";

	/**
	 * Click keys for the four order shortcuts; the clicked key is passed on unchanged as the
	 * "opkey" custom parameter of the order list, so that form must recognise these exact values.
	 */
	private static final String op_moreorder = "tp_all";
	private static final String op_unreceiveorder = "d";
	private static final String op_unshipoder = "c";
	private static final String op_submitorder = "b";

	private static final String op_logout = "logout";
	private static final String OCDMA_SALEORDER_LIST = "ocdma_saleorder_list";

	public void afterCreateNewData(EventObject e) {
		initUser();
		long channelId = B2BUserHelper.getLoginChannelId();
		// The channel is written before the supplier, because the supplier picker and supplier
		// change handling both read the channel field.
		this.setValue(F_channelid, channelId, false);
		long supplyRelationId = this.getChannelAuthorize();
		// A zero id from getChannelAuthorize means no supplier was found, and the supplier field
		// is then left untouched.
		if (supplyRelationId != 0L) {
			this.setValue(F_supplierid, supplyRelationId, false);
		}
		initOrder();
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both fields route their picker opening to beforeF7Select below.
		addF7Listener(this, new String[] { F_channelid, F_supplierid });
		addClickListeners(new String[] { op_moreorder, op_unreceiveorder, op_unshipoder, op_submitorder, op_logout });
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case op_moreorder:
		case op_unreceiveorder:
		case op_unshipoder:
		case op_submitorder:

			// The list opens in the parent view's "show" container, not in this view, so this page
			// only works when hosted by a parent form that has that container and the
			// saleorder/mine controls.
			IFormView parentView = this.getView().getParentView();
			MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
			mobileBillShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			mobileBillShowParameter.getOpenStyle().setTargetKey("show");
			mobileBillShowParameter.setFormId(OCDMA_SALEORDER_LIST);
			mobileBillShowParameter.setCustomParam("opkey", key);
			
			parentView.showForm(mobileBillShowParameter);

			String currKey = "saleorder";
			String selectedKey = "mine";
			// Hides "saleorder" and "mine_s" and shows "saleorder_s" and "mine". Together with
			// selectedindex set to "saleorder", this moves the parent's selected state from mine
			// to saleorder.
			parentView.setVisible(Boolean.FALSE, new String[] {currKey, (selectedKey + "_s")});
			parentView.setVisible(Boolean.TRUE, new String[] {(currKey + "_s"), selectedKey });
			IDataModel parentViewModel = parentView.getModel();
			parentViewModel.setValue("selectedindex", currKey);
			// Sends the parent-view changes made above from this child view in the same response.
			getView().sendFormAction(parentView);
			break;
		case op_logout:
			// Logout is keyed by the parent view's entity id, not this form's.
			String entityId = this.getView().getParentView().getEntityId();
			logout(entityId);
			break;
		}

	}

	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		switch (key) {
		case F_channelid:
			// Candidates are limited to channels in the user's authorized list that are also
			// enabled.
			List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
			List<QFilter> filters = new ArrayList(2);

			filters.add(new QFilter("id", "in", channelIds));

			filters.add(new QFilter("enable", "=", Checked.YES.toString()));

			F7Utils.addF7Filter(e, filters);
			break;
		case F_supplierid:
			Object channel = this.getModel().getValue(F_channelid);
			// The supplier picker needs a chosen channel; without one, a tip asks for the channel
			// first and the picker is cancelled.
			if (channel == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择当前渠道。", "MinePlugin_0",
						"occ-ocdma-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// Suppliers are matched on orderchannel equal to the chosen channel's id and must be
			// enabled.
			QFilter filter = new QFilter("orderchannel", "=", ((DynamicObject) channel).getLong("id"));
			filter.and(new QFilter("enable", "=", "1"));
			F7Utils.addF7Filter(e, filter);
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Change handling is skipped entirely while the shared triggerChangeEvent flag is false.
		if (!this.triggerChangeEvent) {
			return;
		}
		triggerChangeEvent = true;
		// Only the first entry of the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();

		switch (key) {
		case F_channelid:
			if (newValue != null) {

				long orderChannelId = ((DynamicObject) newValue).getLong("id");

				// A channel change re-derives the supplier. A non-zero id is set, and zero clears
				// the field. The login customer is then updated even when the id is zero; for
				// example, channel 100 with no authorization clears the supplier and calls
				// updateLoginCustomer(100, 0).
				long supplierId = UserInfoHelper.getChannelAuthByOrderChannelId(orderChannelId);
				if (supplierId != 0L) {
					this.setValue(F_supplierid, supplierId, false);
				} else
					this.setValue(F_supplierid, null, false);

				UserInfoHelper.updateLoginCustomer(orderChannelId, supplierId);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择当前渠道。", "MinePlugin_1",
						"occ-ocdma-formplugin", new Object[0]));
			}
			break;
		case F_supplierid:
			// The channel's primary key is read here and cast to Long below.
			Object f7Value = this.getF7PKValue(F_channelid);
			if (f7Value == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择当前渠道。", "MinePlugin_0",
						"occ-ocdma-formplugin", new Object[0]));
				return;
			}
			// Clearing the supplier only shows a tip, so the login customer keeps its previous
			// supplier.
			if (newValue == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择供货方。", "MinePlugin_2",
						"occ-ocdma-formplugin", new Object[0]));
				return;
			}
			long orderChannelId = (Long) f7Value;

			long supplierId = ((DynamicObject) newValue).getLong("id");
			UserInfoHelper.updateLoginCustomer(orderChannelId, supplierId);
		}
	}

}
