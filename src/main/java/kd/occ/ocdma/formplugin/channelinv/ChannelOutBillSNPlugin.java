/*
 * Mobile picker for the serial numbers of one item being shipped out of a channel. The bill list
 * shows only in-stock serial numbers of that item in the out channel. Choices are kept in the
 * mulserialnumber field as JSON that maps each serial number to its id. Serial numbers can be
 * added by list selection, a typed search, a phone scan or a WeChat scan. scanAdd finds the code
 * among the loaded rows, selects the row and records it through scanAddMulSerialNumber, which
 * rejects duplicates. afterBindData selects the rows already in the JSON again. Saving merges the
 * list's selected rows into the JSON and returns it to the parent; tapping a card removes that
 * number.
 */
package kd.occ.ocdma.formplugin.channelinv;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.enums.SnStatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * @Description 多序列号选择
 */
public class ChannelOutBillSNPlugin extends OcbaseFormMobPlugin {
	private static final Log logger = LogFactory.getLog(ChannelOutBillSNPlugin.class);
	private static final String op_billlistap = "billlistap";
	private static final String BTNCONFIRM = "btnconfirm";
	private static final String OP_SCANQRCODE= "scanqrcode";
	private static final String BTNSAVE = "btnsave";
	//序列号
	private static final String MULSERIALNUMBER = "mulserialnumber";
	//查询单据编号
	private static final String SNSEARCH = "snsearch";
	private static final String ISWX = "iswx";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// "cardflexpanelap" is the list card, whose click removes that card's serial number from
		// the JSON.
		this.addClickListeners(BTNCONFIRM,BTNSAVE,"cardflexpanelap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initSnFilter();
		// 判断是否从微信端打开
		boolean isWx = CommonUtils.isFromWeixin(RequestContext.get().getUserAgent());
		if (isWx) {
			// 设置微信标记
			this.setValue(ISWX,true);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 反选
		JSONObject snJson = JSONObject.parseObject(String.valueOf(this.getValue(MULSERIALNUMBER)));
		if (snJson != null) {
			Set<String> snNumbers = snJson.keySet();
			this.scanSelectedSN(snNumbers);
		}
	}



	/**
	 * 查询界面初始化
	 */
	private void initSnFilter() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		this.setValue("itemid",customParams.get("itemid"));
		this.setValue("unitid",customParams.get("unitid"));
		this.setValue("qty",customParams.get("qty"));
		this.setValue(MULSERIALNUMBER,customParams.get("mulserialnumber"));
		this.setValue("thumbnail",customParams.get("thumbnail"));
		BillList billList = this.getControl(op_billlistap);
		// Restricts the list to the passed item, the out channel and serial numbers in stock, so
		// scanAdd can only match such rows.
		QFilter filter =new QFilter("itemid","=",customParams.get("itemid"));
		filter.and("channelid","=",customParams.get("outchannelid"));
		filter.and("snstatus","=",SnStatusEnum.INSTOCK.getValue());
		MobileControlUtils.BillListRefresh(billList,new QFilter[]{filter});
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!triggerChangeEvent) {
			return;
		}
		String key = e.getProperty().getName();

		switch (key) {
		case MULSERIALNUMBER:
			break;
		}
	}

	@Override
	public  void click(EventObject evt){
		super.click(evt);
		Control control  = (Control)evt.getSource();
		String key =control.getKey();

		switch (key) {
		//搜索
		case BTNCONFIRM:
			String snsearch = String.valueOf(this.getValue(SNSEARCH));
			this.scanAdd(snsearch);
			break;
		case BTNSAVE:
			BillList billList = this.getView().getControl(op_billlistap);
			// Starts from the stored JSON so scanned entries are kept, then puts each selected row
			// under its number. Example: stored {"A":1} with rows A and B (id 2) selected gives
			// {"A":1,"B":2}.
			JSONObject snJson = JSONObject.parseObject(String.valueOf(this.getValue(MULSERIALNUMBER)));
			if (snJson == null) {
				snJson = new JSONObject();
			}
			ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
			for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
				snJson.put(listSelectedRow.getNumber(), listSelectedRow.getPrimaryKeyValue());
			}
			this.getView().returnDataToParent(snJson);
			this.getView().close();
			break;
		case "cardflexpanelap":
			BillList billListBottom = this.getView().getControl(op_billlistap);
			JSONObject snJsonBottom = JSONObject.parseObject(String.valueOf(this.getValue(MULSERIALNUMBER)));
			// Without stored JSON there is nothing to remove.
			if (snJsonBottom == null) {
				break;
			}
			ListSelectedRow listSelectedRow = billListBottom.getCurrentSelectedRowInfo();
			// 删除已添加的序列号
			snJsonBottom.remove(listSelectedRow.getNumber());
			this.setValue(MULSERIALNUMBER,snJsonBottom);
			break;
		default:
			break;
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String eventName = e.getEventName();
		String value = e.getEventArgs();
		String customKey = e.getKey();
		logger.info(String.format("eventName:%s key:%s value:%s", eventName, customKey, value));

		// 扫码
		if (StringUtils.equals(customKey.toLowerCase(), "callappmethod")) {
			// 手机端扫码
			if (eventName.equals("scanQRCode")) {
				// The phone scan returns JSON whose "qrcode_str" entry holds the scanned text.
				Map<String, Object> result =
						SerializationUtils.fromJsonString(value, Map.class);
				String qrCode =  String.valueOf(result.get("qrcode_str"));
				// 匹配成功,继续扫码
				boolean isAddSuccess = this.scanAdd(qrCode);
				// Asks to go on only after a successful add; answering Yes restarts scanning
				// through confirmCallBack.
				if (isAddSuccess) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_SCANQRCODE, this);
					this.getView().showConfirm("扫码成功，继续？",
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
				}
			}
			// 微信扫码
		}else if (StringUtils.equals(customKey.toLowerCase(), "wxscanqrcode")
				&& StringUtils.equals(eventName.toLowerCase(), "scancode")){
			// The WeChat result carries the code under "value", and no prompt to continue follows.
			JSONObject result = SerializationUtils.fromJsonString(value, JSONObject.class);
			String qrCode = CommonUtils.convertObjectToString(result.get("value"));
			this.scanAdd(qrCode);

		}
	}

	/**
	 * 选中序列号
	 * @param serialnumbers
	 */
	private void scanSelectedSN(Set<String> serialnumbers) {
		// Works only on rows the list has loaded; numbers in the set that match no loaded row are
		// ignored.
		if (serialnumbers == null || serialnumbers.size() == 0) {
			return;
		}
		BillList billList = this.getView().getControl(op_billlistap);
		ListSelectedRowCollection selectedRows = billList.getCurrentListAllRowCollection();
		if (selectedRows == null || selectedRows.size() == 0 ) {
			return;
		}
		int i = 0;
		// Records each matching row's position in the list order, e.g. matches at rows 0 and 3
		// give [0, 3], which selectRows then marks together.
		List<Integer> listSelectedId = new ArrayList<Integer>(selectedRows.size());
		for (ListSelectedRow selectedRow : selectedRows) {
			String snNumber = selectedRow.getNumber();
			if (serialnumbers.contains(snNumber)) {
				selectedRow.setSelected(true);
				listSelectedId.add(i);
			}
			i++;
		}
		if (listSelectedId.size() > 0) {
			int index = 0;
			int selectedIds[] = new int[listSelectedId.size()];
			for (Integer selectedId : listSelectedId) {
				selectedIds[index++] = selectedId;
			}
			billList.selectRows(selectedIds);
		}
	}

	/**
	 * 扫描序列号添加
	 * @param qrCode 序列号
	 * @return 是否成功
	 */
	private boolean scanAdd(String qrCode){
		qrCode = qrCode.trim();
		if (StringUtils.isEmpty(qrCode)) {
			this.getView().showTipNotification("序列号不能为空");
			return false;
		}
		BillList billList = this.getView().getControl(op_billlistap);
		int i = 0;
		boolean isMatchSN = false;
		ListSelectedRowCollection selectedRows = billList.getCurrentListAllRowCollection();
		// Linear search; i counts the rows before the match, so selectRows(i) targets the matching
		// row.
		for (ListSelectedRow selectedRow : selectedRows) {
			String snNumber = selectedRow.getNumber();
			if (!StringUtils.equals(snNumber, qrCode)) {
				i++;
				continue;
			}
			// The primary key is read through its string form so that any numeric key type parses
			// to long.
			long snId = Long.parseLong(String.valueOf(selectedRow.getPrimaryKeyValue()));
			billList.selectRows(i);
			selectedRow.setSelected(true);

			// A duplicate stops here with its tip already shown, while the row stays selected.
			if (!this.scanAddMulSerialNumber(snNumber,snId)) {
				return false;
			}

			// 记录匹配
			isMatchSN = true;
			break;
		}

		// No loaded row had this number. The list holds only in-stock rows, hence the combined
		// message.
		if (!isMatchSN) {
			this.getView().showTipNotification(String.format("序列号【%s】不存在或非在库状态。", qrCode));
			return false;
		}
		// Clears the search box only after a successful add, so a failed entry stays visible for
		// correction.
		this.setValue(SNSEARCH,"");
		return true;
	}



	/**
	 * 序列号扫描
	 * @param qrCode 二维码信息
	 * @return 是否成功
	 */
	private boolean scanAddMulSerialNumber(String qrCode, long snId) {
		qrCode = qrCode.trim();
		if (StringUtils.isEmpty(qrCode)) {
			this.getView().showTipNotification("序列号不能为空");
			return false;
		}
		JSONObject snJson = null;
		String mulserialnumber = String.valueOf(this.getValue(MULSERIALNUMBER));
		// 添加序列号
		if (StringUtils.isEmpty(mulserialnumber)) {
			snJson = new JSONObject();
		}else {
			snJson = JSONObject.parseObject(mulserialnumber);
		}
		// 字段为空时 String.valueOf 得到 "null"，解析结果为 null
		if (snJson == null) {
			snJson = new JSONObject();
		}
		// Keys are unique, so scanning the same number twice fails with a tip instead of
		// overwriting.
		if (snJson.containsKey(qrCode)) {
			this.getView().showTipNotification(String.format("序列号【%s】已勾选", qrCode));
			return false;
		}
		// Example: {} plus serial "S1" with id 7 gives {"S1":7}.
		snJson.put(qrCode, snId);
		this.setValue(MULSERIALNUMBER, snJson);
		return true;

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// 点击否则返回
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.No){
			return;
		}
		switch (callBackId){
			// 继续扫码
			case OP_SCANQRCODE:
				// Running the scanqrcode operation again opens the scanner for the next code.
				this.getView().invokeOperation(OP_SCANQRCODE);
				break;
			default:
				break;
		}
	}

}
