/*
 * Lets the user view and edit one outbound detail line on mobile and hands the edited values back
 * to the opening form. beforeBindData copies the opener's custom parameters into the model.
 * propertyChanged saves the auxiliary property whenever a sub-field of its flex field changes;
 * when the warehouse changes, it fills in that warehouse's default location or clears the
 * location. beforeF7Select limits warehouse picks to the out channel's enabled, status "C"
 * warehouses, and location picks to the enabled locations of the chosen warehouse. The save button
 * gathers the fields into a JSON object, returns it to the parent and closes the view.
 */
package kd.occ.ocdma.formplugin.channelinv;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;
import kd.bos.form.control.Control;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * @Description 出库明细-查看更多
 */
public class ChannelOutBillMorePlugin extends OcbaseFormMobPlugin implements BeforeF7SelectListener {
	private static final Log logger = LogFactory.getLog(ChannelOutBillMorePlugin.class);
	private static final String BTNSAVE = "btnsave";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNSAVE);
		// Both F7 fields get this listener so that beforeF7Select can filter each by its key.
		this.addF7Listener(this, "warehouse", "locationid");
	}


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 初始化数据
		this.initInfo();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Skips all handling while the inherited triggerChangeEvent flag is false.
		if (!triggerChangeEvent) {
			return;
		}
		String key = e.getProperty().getName();
		//管理特征
		if (key.startsWith("$$") && key.split("__")[0].equals("$$auxptyid")) {
			// The saved flex id is written back inside getAuxptyId, so the returned value is not
			// needed here.
			this.getAuxptyId();
		}else if (key.equals("warehouse")) {
			DynamicObject warehouse = (DynamicObject) this.getValue("warehouse");
			// 是否启用库位
			boolean enableLocation = DynamicObjectUtils.getBoolean(warehouse,"enablelocation");
			// A warehouse that does not use locations must not keep a location, so the field is
			// cleared. Otherwise the default location replaces whatever was picked before.
			if (enableLocation) {
				// 获取默认库位
				this.setValue("locationid",this.getDefaultLocation(DynamicObjectUtils.getPkValue(warehouse)));
			}else {
				// 清空
				this.setValue("locationid",null);
			}
		}
	}

	@Override
	public  void click(EventObject evt){
		super.click(evt);
		Control control = (Control)evt.getSource();
		String key = control.getKey();

		// Only the save button is handled; other registered clicks fall through.
		switch (key) {
		// 保存
		case BTNSAVE:
			this.returnToEditParent();
			break;
		default:
			break;
		}
	}


	/**
	 * F7事件处理
	 * @param e
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		// 设置仓库、库位过滤
		switch (key) {
		case "warehouse":
			// 查找过绑定渠道取上仓库
			List<Long> warehouseIds = getIdsFromOcocicWareHouse();
			// The id list comes from the current out channel, so picking a different channel
			// changes the warehouses offered.
			QFilter filter = new QFilter("id","in",warehouseIds);
			F7Utils.addF7Filter(e,filter);
			break;
		case "locationid":
			// 查找所选仓库下的库位
			List<Long> locationIds = getIdsFromOcocicLocation();
			QFilter qFilter = new QFilter("id","in",locationIds);
			F7Utils.addF7Filter(e,qFilter);
			break;
		default:
			break;
		}
	}

	/**
	 * 保存
	 */
	private void returnToEditParent() {
		// Base-data fields are read through their "_id" properties. lotnumber, ownertype and
		// keepertype are read by plain name. The keys match the parameter names initInfo reads, so
		// the parent can send the same JSON keys back in.
		JSONObject resultJson = new JSONObject();
		resultJson.put("auxptyid", this.getValue("auxptyid_id"));
		resultJson.put("warehouse", this.getValue("warehouse_id"));
		resultJson.put("locationid", this.getValue("locationid_id"));
		resultJson.put("lotnumber", this.getValue("lotnumber"));
		resultJson.put("lotnumberid", this.getValue("lotnumberid_id"));
		// A missing date is sent as an empty string rather than null.
		String producedatestr = "";
		Date producedate = this.getDateFieldValue("producedate");
		if (producedate != null) {
			producedatestr = DateUtil.getDateTimeFormat(producedate);
		}
		resultJson.put("producedate", producedatestr);
		String expirydatestr = "";
		Date expirydate= this.getDateFieldValue("expirydate");
		if (expirydate != null) {
			expirydatestr = DateUtil.getDateTimeFormat(expirydate);
		}
		resultJson.put("expirydate", expirydatestr);
		resultJson.put("stocktype", this.getValue("stocktype_id"));
		resultJson.put("stockstatus", this.getValue("stockstatus_id"));
		resultJson.put("ownertype", this.getValue("ownertype"));
		resultJson.put("ownerid", this.getValue("ownerid_id"));
		resultJson.put("keepertype", this.getValue("keepertype"));
		resultJson.put("keeperid", this.getValue("keeperid_id"));
		resultJson.put("projectid", this.getValue("projectid_id"));
		// Data is handed to the parent before the view closes.
		this.getView().returnDataToParent(resultJson);
		this.getView().close();
	}
	/**
	 * 初始化查询库存信息
	 */
	private void initInfo() {
		// Each field takes the parameter of the same name, and an absent parameter sets null.
		// warehouse is set before locationid, so the location passed in is the last value written
		// even if a warehouse change assigns a default.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		this.setValue("outchannelid",customParams.get("outchannelid"));
		this.setValue("itemid",customParams.get("itemid"));
		this.setValue("materialid",customParams.get("materialid"));
		this.setValue("unitid",customParams.get("unitid"));
		this.setValue("qty",customParams.get("qty"));
		this.setValue("thumbnail",customParams.get("thumbnail"));
		this.setValue("auxptyid",customParams.get("auxptyid"));
		this.setValue("warehouse",customParams.get("warehouse"));
		this.setValue("locationid",customParams.get("locationid"));
		this.setValue("lotnumber",customParams.get("lotnumber"));
		this.setValue("lotnumberid",customParams.get("lotnumberid"));
		this.setValue("producedate",customParams.get("producedate"));
		this.setValue("expirydate",customParams.get("expirydate"));
		this.setValue("stocktype",customParams.get("stocktype"));
		this.setValue("stockstatus",customParams.get("stockstatus"));
		this.setValue("ownertype",customParams.get("ownertype"));
		this.setValue("ownerid",customParams.get("ownerid"));
		this.setValue("keepertype",customParams.get("keepertype"));
		this.setValue("keeperid",customParams.get("keeperid"));
		this.setValue("projectid",customParams.get("projectid"));
		this.setValue("id",customParams.get("id"));
	}
	/**
	 * 查找渠道所在的仓库
	 * @return
	 */
	private List<Long> getIdsFromOcocicWareHouse() {
		List<Long> ids = new ArrayList<>();
		DynamicObject outchannel = (DynamicObject)this.getValue("outchannelid");
		long channelId = DynamicObjectUtils.getPkValue(outchannel);
		// A zero channel key returns an empty list without querying.
		if (channelId == 0) {
			return new ArrayList<>(0);
		}
		// Only warehouses owned by the out channel with status "C" and enable "1" qualify.
		QFilter filter = new QFilter("ownerchannelid", "=", channelId);
		filter.and("status", "=","C") ;
		filter.and("enable","=","1");
		// Only the id column is fetched, because the result only feeds an id filter.
		DynamicObjectCollection results = QueryServiceHelper.query("ococic_warehouse", "id", filter.toArray());
		if (!CollectionUtils.isEmpty(results)) {
			for (DynamicObject result: results) {
				ids.add(result.getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * 查找仓库下的库位
	 * @return
	 */
	private List<Long> getIdsFromOcocicLocation() {
		List<Long> ids = new ArrayList<>();
		DynamicObject warehouse = (DynamicObject)this.getValue("warehouse");
		long warehouseId = DynamicObjectUtils.getPkValue(warehouse);
		// With no warehouse chosen, an empty list is returned without a query.
		if (warehouseId == 0) {
			return ids;
		}
		// Unlike warehouses, locations are filtered only by warehouse and enable flag, not by
		// status.
		QFilter filter = new QFilter("warehouseid", "=", warehouseId);
		filter.and("enable","=","1");
		DynamicObjectCollection results = QueryServiceHelper.query("ococic_location", "id", filter.toArray());
		if (!CollectionUtils.isEmpty(results)) {
			for (DynamicObject result: results) {
				ids.add(result.getLong("id"));
			}
		}
		return ids;
	}
	/**
	 * 获取辅助特征的ID
	 * @return
	 */
	private long getAuxptyId() {
		// Builds a FlexEntireData from the flex editor's own model and entity type, then saves it
		// through FlexService to get the id of the matching property combination. It then stores
		// that id in auxptyid at the current "billentry" row.
		FlexEdit flexEdit = this.getControl("auxptyid");
		IDataModel flexModel = flexEdit.getFlexModel();
		DynamicObject dataEntity = flexModel.getDataEntity();
		MainEntityType dataEntityType = flexModel.getDataEntityType();

		FlexEntireData flexEntireData = new FlexEntireData();
		flexEntireData.setFlexData(dataEntityType, dataEntity);

		//1. 保存数据
		long id = FlexService.saveFlexData(dataEntityType, flexEntireData);


		//2. 设置值
		this.setValue("auxptyid", id, this.getCurrentRowIndex("billentry"));

		return id;
	}

	/**
	 * 获取渠道指定仓库的默认库位
	 * @param channelWarehouseId 渠道仓ID
	 * @return
	 */
	private DynamicObject getDefaultLocation(long channelWarehouseId) {
		// A non-positive id returns null, which propertyChanged then writes into locationid.
		if(channelWarehouseId <= 0)
			return null;

		// Filters on the warehouse, isdefault true and enable "1", and loads only the id column of
		// that location.
		QFilter filter = new QFilter("warehouseid", "=", channelWarehouseId);
		filter.and("isdefault", "=", Boolean.TRUE);
		filter.and("enable","=","1");
		// 返回唯一一个默认库位
		return BusinessDataServiceHelper.loadSingle("ococic_location","id",filter.toArray());
	}

}
