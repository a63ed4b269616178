/*
 * Lets a mobile user pick one in-stock serial number for a product, either by choosing a row in a
 * list or by scanning a code. The list query is built in setFilter from the opening form's custom
 * parameters (channel, item, already selected ids) plus the search box text. Changing the search
 * text only refreshes the list, which runs that filter again. Both the confirm button and a
 * successful scan send the serial id, the serial number and the caller's "seq" back to the parent
 * form, then close this one.
 */
package kd.occ.ocdma.formplugin.salesvolume;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.occ.ocbase.common.enums.SnStatusEnum;
import kd.occ.ocbase.common.helper.CSerialHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * @Description 库存选择扫描明细选择
 */
public class ScanQRCodeSNPlugin extends OcbaseFormMobPlugin implements SetFilterListener, MobileSearchTextChangeListener {

  private final static String KEY_SEARCHTEXT = "searchtext";

  private final static String SEARCH = "search";

  private final static String SCANQRCODE = "scanqrcode";

  private final static String BILLLISTAP = "billlistap";

  private final static String COMFIRM = "comfirm";

  /**
   * Field key that is set to true only when the user agent is detected as WeChat; nothing here
   * ever sets it to false.
   */
  private final static String ISWX = "iswx";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    MobileSearch search = this.getView().getControl(KEY_SEARCHTEXT);
    search.addMobileSearchTextChangeListener(this);
    // click reacts only to the comfirm and scanqrcode keys, so the registered search button has no
    // handler of its own here.
    this.addClickListeners(SEARCH, SCANQRCODE,COMFIRM);
    BillList billList = this.getView().getControl(BILLLISTAP);
    billList.addSetFilterListener(this);
  }
  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    BillList billList = this.getView().getControl(BILLLISTAP);
    billList.addSetFilterListener(this);
    boolean isWx = CommonUtils.isFromWeixin(RequestContext.get().getUserAgent());
    if(isWx){
      this.setValue(ISWX,true);
    }
    MobileFormShowParameter formShowParameter = (MobileFormShowParameter)this.getView().getFormShowParameter();
    long itemId = CommonUtils.stringToLong(formShowParameter.getCustomParam("item"));
    // A missing or non-positive "item" parameter skips these defaults, so unit and thumbnail stay
    // unset.
    if(itemId>0){
      this.setValue("item",itemId);
      // Reading the field back after setting it by id gives the item as a DynamicObject, so its
      // retailunit and thumbnail can be copied.
      DynamicObject item = (DynamicObject) this.getValue("item");
      this.setValue("unit",item.get("retailunit"));
      // 查询产品的缩略图
      this.setValue("thumbnail",item.get("thumbnail"));
    }
  }

  @Override
  public void click(EventObject evt) {
    Control control = (Control) evt.getSource();
    String ctrlKey = control.getKey();
    if (StringUtils.equals(ctrlKey, COMFIRM)) {
      BillList billList = this.getView().getControl(BILLLISTAP);
      Map<String, Object> returnMap = new HashMap<>(0);
      Object[] selectIds = billList.getSelectedRows().getBillListSelectedRowCollection().getPrimaryKeyValues();
      ListSelectedRowCollection selectedRowColl = billList.getSelectedRows();
      // Only the first selected row is used. With nothing selected, an empty map is still returned
      // to the parent and the form still closes.
      if(selectedRowColl!=null && !selectedRowColl.isEmpty()){
        Object serialId = selectIds[0];
        String serialNo = selectedRowColl.get(0).getNumber();
        returnMap.put("serial",serialId);
        returnMap.put("serialno",serialNo);
        // "seq" is passed back unchanged from the opening parameters, so the parent can match the
        // result to the row that opened this form.
        returnMap.put("seq",this.getView().getFormShowParameter().getCustomParam("seq"));
      }
      this.getView().returnDataToParent(returnMap);
      this.getView().close();
    } else if(StringUtils.equals(ctrlKey, SCANQRCODE)) {
      this.callScanQRCode() ;
    }
  }

  /**
   * The search text is not used here; refresh re-runs setFilter, which reads the text from the
   * control.
   */
  @Override
  public void click(MobileSearchTextChangeEvent evt) {
    BillList billList = this.getView().getControl(BILLLISTAP);
    // 刷新列表
    billList.refresh();
  }

  @Override
  public void setFilter(SetFilterEvent evt) {
    // Only the in-stock status filter is always present. Each of the others is added only when its
    // input is set; for example, channel "0" adds no channel filter.
    List<QFilter> customQFilters = new ArrayList<>();
    MobileFormShowParameter mobileFormShowParameter = (MobileFormShowParameter) this.getView().getFormShowParameter();
    // 过滤在库状态
    customQFilters.add(new QFilter("snstatus","=",SnStatusEnum.INSTOCK.getValue()));
    // 过滤渠道
    long channelId = CommonUtils.stringToLong(mobileFormShowParameter.getCustomParam("channel"));
    if(channelId > 0){
      customQFilters.add(new QFilter("channelid","=",channelId));
    }
    // 过滤产品
    long itemId = CommonUtils.stringToLong(mobileFormShowParameter.getCustomParam("item"));
    if(itemId>0){
      customQFilters.add(new QFilter("itemid","=",itemId));
    }
    // 排除扫描的
    JSONArray serialIds = (JSONArray)mobileFormShowParameter.getCustomParam("selected");
    if(serialIds!=null && !serialIds.isEmpty()){
      customQFilters.add(new QFilter("id","not in",serialIds.toJavaList(Long.class)));
    }
    // 搜索框
    MobileSearch search = this.getControl(KEY_SEARCHTEXT);
    String searchText = search.getText();
    if(StringUtils.isNotEmpty(searchText)){
      // Full-text match of the typed text against the serial's number field.
      QFilter searchFilter = QMatches.ftlike(new String[]{searchText}, new String[]{"number"});
      customQFilters.add(searchFilter);
    }
    evt.setCustomQFilters(customQFilters);
  }

  @Override
  public void customEvent(CustomEventArgs e) {
    String eventName = e.getEventName();
    String customKey = e.getKey();
    String value = e.getEventArgs();
    // Key and event name are compared in lower case. callappmethod/scanqrcode carries the code in
    // "qrcode_str", while wxscanqrcode_sn/scancode carries it in "value".
    if (StringUtils.equals(customKey.toLowerCase(), "callappmethod")) {
      if (StringUtils.equals(eventName.toLowerCase(),"scanqrcode")) {
        Map<String, Object> result = SerializationUtils.fromJsonString(value, Map.class);
        String scanQRCode =  CommonUtils.convertObjectToString(result.get("qrcode_str")) ;
        this.scanQRCustomEvent(scanQRCode);
      }
    }else if(StringUtils.equals(customKey.toLowerCase(),"wxscanqrcode_sn")){
      if (StringUtils.equals(eventName.toLowerCase(),"scancode")) {
        JSONObject result = SerializationUtils.fromJsonString(value, JSONObject.class);
        String scanQRCode =  CommonUtils.convertObjectToString(result.get("value")) ;
        this.scanQRCustomEvent(scanQRCode);
      }
    }
  }

  private void scanQRCustomEvent(String scanQRCode){
    // 根据扫描到的二维码串串  查询序列号信息
    MobileFormShowParameter formShowParameter = (MobileFormShowParameter) this.getView().getFormShowParameter();
    long channelId = CommonUtils.stringToLong(formShowParameter.getCustomParam("channel"));
    long itemId = CommonUtils.stringToLong(formShowParameter.getCustomParam("item"));
    // The lookup uses the same channel, item and in-stock status as the list filter, so a scanned
    // code must satisfy the same conditions to be accepted.
    JSONObject data = CSerialHelper.getSerialDataByNumber(Collections.singletonList(scanQRCode),
        channelId, itemId,
        SnStatusEnum.INSTOCK.getValue());
    if (data == null) {
      this.getView().showTipNotification(
          String.format("商品序列号%s不存在或非在库状态。", scanQRCode));
      return;
    }
    JSONArray dataArray = data.getJSONArray("data");
    if(dataArray!=null && !dataArray.isEmpty()){
      // If several records match, only the first one is returned.
      JSONObject dataItem = (JSONObject)dataArray.get(0);
      Map<String, Object> returnMap = new HashMap<>(0);
      // The joined key is "serialid".
      Object serialId = dataItem.get(String.join("", "serial","id"));
      String serialNo = dataItem.getString("serialno");
      returnMap.put("serial",serialId);
      returnMap.put("serialno",serialNo);
      returnMap.put("seq",this.getView().getFormShowParameter().getCustomParam("seq"));
      this.getView().returnDataToParent(returnMap);
      this.getView().close();
    }else{
      this.getView().showTipNotification(
          String.format("商品序列号%s不存在或非在库状态。", scanQRCode));
    }
  }


  // 扫码
  protected void callScanQRCode() {

    Map<String, Object> map = new HashMap();
    map.put("method", "scanQRCode");
    Map<String, Object> args = new HashMap();
    // needResult 1 asks the app to return the scan; customEvent handles a callappmethod event
    // named scanqrcode and reads qrcode_str from its JSON.
    args.put("needResult", 1);
    map.put("args", args);
    this.getView().executeClientCommand("callAPPApi", new Object[] { map });
  }

}
