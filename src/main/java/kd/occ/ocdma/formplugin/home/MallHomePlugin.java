/*
 * Drives the mobile mall home page: it fills the header figures (rebate balances, followed and
 * promotion goods counts), opens the marketing show windows, and routes the quick-action tiles to
 * other forms or to operations on the parent view. All channel-dependent loading hangs off the
 * "supplyrelationid" field: beforeBindData sets it first, and every ID getter reads its F7 object
 * afterward. The promotion count is deferred through a client callback, so it loads after the
 * initial bind. Show-window content is cached per order channel in the "ocdma" app cache as JSON
 * strings and deserialized fresh on each load. Channel sales figures reload only when the
 * date-range field changes.
 */
package kd.occ.ocdma.formplugin.home;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.CarouselFigure;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.business.promotion.PromotionHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * 商城首页插件
 *
 * 首页布局：
 * 首页
 * |--头部（信息汇总）
 * |--中部（营销布局）
 *  ----|--首页配置单营销布局信息
 * |--底部（快捷操作）
 */
public class MallHomePlugin extends OcdmaFormMobPlugin {

    /**
     * Only used by getRebateAccount, which logs a failed rebate service call here instead of
     * failing the page.
     */
    private static final Log log = LogFactory.getLog(MallHomePlugin.class);
    /**
     * 轮播图片
     */
    private static final String CAROUSELFIGUREAP = "carouselfigureap";
    /**
     * 精品推荐/快捷营销
     */
    private static final String QUICK_PROMOTION = "activity";
    /**
     * 常买商品
     */
    private static final String QUICK_BUYAGAIN = "buyagain";
    /**
     * 我的余额
     */
    private static final String QUICK_REBATEDETAIL = "rebatedetail";
    /**
     * 更多
     */
    private static final String QUICK_ALLAPP = "allapp";
    /**
     * 费用申请
     */
    private static final String QUICK_COSTAPPLY = "costapply";
    /**
     * 我的资金
     */
    private static final String QUICK_MONEYINCOME = "moneyincome";
    /**
     * 我的关注
     */
    private static final String QUICK_FOLLOW = "follow";
    /**
     * 收货确认
     */
    private static final String QUICK_DELIVERYCONFIRM = "deliveryconfirm";
    /**
     * 装车登记
     */
    private static final String QUICK_ORDERSIGN = "ordersign";
    /**
     * 渠道销量
     */
    private static final String CHANNELSALEQTYPANEL = "channelsaleqtypanel";
    /**
     * 渠道销售额
     */
    private static final String CHANNELSALEAMOUNTPANEL = "channelsaleamountpanel";


    @Override
    public void registerListener(EventObject e) {
        // Registers the same eleven keys that click switches on; a new tile needs both its key
        // here and a case in click, or its clicks never reach the handler.
        super.registerListener(e);
        addClickListeners(new String[]{QUICK_BUYAGAIN, QUICK_PROMOTION, QUICK_REBATEDETAIL, CHANNELSALEQTYPANEL, CHANNELSALEAMOUNTPANEL
                , QUICK_ALLAPP, QUICK_COSTAPPLY, QUICK_MONEYINCOME, QUICK_FOLLOW, QUICK_DELIVERYCONFIRM, QUICK_ORDERSIGN});
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Binds the carousel, then authorizes the channel, then loads channel data; the loaders
        // depend on the supply relation being set first.
        super.beforeBindData(e);
        // 首页轮播图设置 基础资料:首页轮播图
        CarouselFigure carouselFigure = this.getControl(CAROUSELFIGUREAP);
        // The banner base data depends on the host page: under the mini-mall home parent it reads
        // "ocdma_mallbanner", otherwise "ocdma_banner".
        carouselFigure.setBasdataNumber(isMiniMallHome()?"ocdma_mallbanner":"ocdma_banner");
        carouselFigure.updateValue();
        // A zero result means no authorized supply relation, and the early return leaves
        // supplyrelationid unset, so no getter below may run in that case.
        long supplyRelationId = this.getChannelAuthorize();
        // 如果没打开系统或者未授权，无需后续处理
        if (supplyRelationId == 0L) {
            return;
        }
        // Must precede the loaders, because getOrderChannelId, getSaleOrgId, getSaleChannelId and
        // getSupplyRelation all read the F7 object behind this field.
        this.setValue("supplyrelationid", supplyRelationId);
        //获取业务数据
        this.loadShowWindow();
//        本期返利
        this.loadRebateAmount(this.getOrderChannelId());
//        加载特价货品数量
        getView().addClientCallBack("promotiongoods");
//        加载关注商品数量
        this.loadAttentionItemCount();
    }


    /**
     * Counts how many currently marketable goods the user follows and writes the count to the
     * "followmessage" label, showing "0" when nothing is marketable.
     */
    private void loadAttentionItemCount() {
        Label followMessage = this.getControl("followmessage");
        long orderChannelId = this.getOrderChannelId();
        long saleOrgId = this.getSaleOrgId();
        long saleChannelId = this.getSaleChannelId();
        // Passing null yields a new item-status filter when status control is on, and null when it
        // is off, so the service may receive a null filter.
        QFilter qFilter = getItemStatusQFilter(null);
        DynamicObjectCollection marketableGoods = (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService",
                "getMarketableGoods", new Object[]{saleOrgId, saleChannelId, orderChannelId, qFilter});
        if (marketableGoods == null || marketableGoods.isEmpty()) {
            followMessage.setText("0");
            return;
        }
        // Only IDs of marketable goods are checked, so followed items that are no longer
        // marketable are not counted.
        List<Long> itemIdList = marketableGoods.stream().map((k) -> k.getLong("id")).collect(Collectors.toList());
        List<Long> attentionIds = ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_attention", "itemid", itemIdList);
        followMessage.setText(attentionIds.size() + "");
    }

    /**
     * Rebates are looked up by the order channel's balance channel, not by the order channel
     * itself; a missing channel record falls back to ID 0.
     */
    private void loadRebateAmount(long orderChannelId) {
        DynamicObject orderChannel=BusinessDataServiceHelper.loadSingle(orderChannelId,"ocdbd_channel");
        long balanceChannelId= orderChannel!=null?orderChannel.getLong("balancechannel_id"):0L;

        // 预提返利
        Label prepaymentAmount_label = this.getControl("prepaymentamount");
        BigDecimal prepaymentAmount = this.getRebateAccount(balanceChannelId, "C");
        // Rounded to two places half-up, so a total of 3.456 shows as "3.46", and 2 shows as
        // "2.00".
        prepaymentAmount_label.setText(prepaymentAmount.setScale(2, RoundingMode.HALF_UP).toEngineeringString());
        // 实得返利
        Label rebateAmount_label = this.getControl("rebateamount");
        BigDecimal rebateAmount = this.getRebateAccount(balanceChannelId, "A");
        rebateAmount_label.setText(rebateAmount.setScale(2, RoundingMode.HALF_UP).toEngineeringString());
    }

    /**
     * Both account types go through this method, "C" for the accrued rebate and "A" for the earned
     * rebate.
     */
    private BigDecimal getRebateAccount(long orderChannelId, String accountType) {
        BigDecimal accountAmount = BigDecimal.ZERO;
        try {
            // The channel ID is sent as a string. Any failure, including a null result or a
            // missing "data" object, is caught, and the method returns zero.
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ",
                    "occba", "Occba_rebateService", "getCollectAccountAmount",
                    new Object[]{orderChannelId+"", accountType});
            JSONObject data = result.getJSONObject("data");
            // A null total keeps the zero default rather than replacing it with null, which would
            // break setScale in the caller.
            if (data.getBigDecimal("totalAmount") != null) {
                accountAmount = data.getBigDecimal("totalAmount");
            }
        } catch (Exception e) {
            log.error(e);
        }
        return accountAmount;
    }

    /**
     * Sums quantity and amount over approved ("C") sales-volume entries of the sale channel within
     * the selected date range. Each query row is one entry line, so a bill with three lines adds
     * three times.
     */
    private void loadChannelSaleVolume(long saleChannelId) {
        BigDecimal sumamount = BigDecimal.ZERO;
        BigDecimal sumqty = BigDecimal.ZERO;
        QFilter filter = new QFilter("channel","=", saleChannelId);
        filter.and("billstatus","=","C");
        // Adds the bizdate range to the filter in place, based on the current saledateselect
        // value.
        getSaleDateFilter(filter);
        String s_fields = String.join(",", "entryentity.qty", "entryentity.amount");
        DynamicObjectCollection saleVolumes = QueryServiceHelper.query("occbo_salevolume", s_fields, filter.toArray());
        if(!CollectionUtils.isEmpty(saleVolumes)){
            for(DynamicObject saleVolume:saleVolumes){
                BigDecimal qty = saleVolume.getBigDecimal("entryentity.qty");
                BigDecimal amount = saleVolume.getBigDecimal("entryentity.amount");
                sumqty = sumqty.add(qty);
                sumamount = sumamount.add(amount);
            }
        }
        Label channelsaleqty_label = this.getControl("channelsaleqty");
        // stripTrailingZeros with toPlainString prints 12.50 as "12.5" and 100.00 as "100", never
        // as "1E+2".
        channelsaleqty_label.setText(sumqty.stripTrailingZeros().toPlainString());
        Label channelsaleamount_label = this.getControl("channelsaleamount");
        channelsaleamount_label.setText(sumamount.stripTrailingZeros().toPlainString());
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the key of the clicked control; keys not registered in registerListener
        // never arrive here.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case QUICK_BUYAGAIN:
                /*
                 * 常买商品
                 */
                IFormView parentView1 = getView().getParentView();
                if (parentView1 != null) {
                    parentView1.invokeOperation("saleorder");
                    // Pushes the operation invoked on the parent view to the client; without it
                    // the parent would not switch pages.
                    getView().sendFormAction(parentView1);
                }
                break;
            case QUICK_PROMOTION:
                /*
                * 精品推荐
                 */
                IFormView parentView2 = getView().getParentView();
                if (parentView2 != null) {
                    // The flag is placed in the parent's page cache before the "mall" operation
                    // runs, so it is present when that operation executes; QUICK_FOLLOW uses the
                    // same sequence with its own flag.
                    IPageCache pageCache = parentView2.getService(IPageCache.class);
                    pageCache.put("isFromHomePromotion", "true");
                    parentView2.invokeOperation("mall");
                    getView().sendFormAction(parentView2);
                }
                break;
            case QUICK_REBATEDETAIL:
                /*
                 * 余额
                 */
                this.jumpToRebatePage();
                break;
            // Both the quantity and the amount panels open the same sales-volume report.
            case CHANNELSALEQTYPANEL:
            case CHANNELSALEAMOUNTPANEL:
                /*
                 * 渠道销量汇总
                 */
                this.jumpToChannelSaleRpt();
                break;
            case QUICK_ALLAPP:
                this.jumpToAllAppPage();
                break;
            case QUICK_COSTAPPLY:
                //费用申请
                this.jumpToMarketCostApply();
                break;
            case QUICK_MONEYINCOME:
                //我的资金
                this.jumpToMoneyIncome();
                break;
            case QUICK_FOLLOW:
                //我的关注
                IFormView parentView = getView().getParentView();
                if (parentView != null) {
                    IPageCache pageCache = parentView.getService(IPageCache.class);
                    pageCache.put("isFromHomeAttention", "true");
                    parentView.invokeOperation("mall");
                    getView().sendFormAction(parentView);
                }
                break;
            case QUICK_DELIVERYCONFIRM:
                //收货确认
                MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
                mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                mobileBillShowParameter.setFormId("ocdma_deliveryconfirm");
                this.getView().showForm(mobileBillShowParameter);
                break;
            case QUICK_ORDERSIGN:
                //装车登记
                IFormView parentView3 = getView().getParentView();
                if (parentView3 != null) {
                    parentView3.invokeOperation("saleorder");
                    // Here the "ordersign" flag is put after the "saleorder" operation is invoked,
                    // the same order closedCallBack uses.
                    parentView3.getPageCache().put("ordersign","true");
                    getView().sendFormAction(parentView3);
                }
                break;
            default:
                break;
        }
    }

    private void jumpToMoneyIncome(){
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // Shares its form with jumpToRebatePage; only the "view" parameter set to "paymenthistory"
        // distinguishes the two.
        mobileBillShowParameter.setCustomParam("view","paymenthistory");
        mobileBillShowParameter.setFormId("ocdma_amountindex");
        this.getView().showForm(mobileBillShowParameter);
    }

    private void jumpToMarketCostApply(){
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setFormId("ocdma_marketcost_apply");
        this.getView().showForm(mobileBillShowParameter);
    }

    private void jumpToAllAppPage() {
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setFormId("ocdma_allapp");
        // The action ID QUICK_ALLAPP is how closedCallBack recognizes that this form has closed
        // and reads its selection.
        mobileBillShowParameter.setCloseCallBack(new CloseCallBack(this, QUICK_ALLAPP));
        this.getView().showForm(mobileBillShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the all-apps form's close is handled here; other action IDs pass straight to the
        // superclass.
        String key = closedCallBackEvent.getActionId();
        if(QUICK_ALLAPP.equals(key)){
            Object returnData = closedCallBackEvent.getReturnData();
            // Closing the all-apps form without a selection returns null and performs no
            // navigation.
            if(returnData==null) {
                return;
            }
            IFormView parentView = getView().getParentView();
            // The returned string picks the target: "mall", "saleorder" and "ordersign" act on the
            // parent view, while the "open…" cases invoke operations on this view. Unknown values
            // fall through with no action.
            switch (returnData.toString()){
                case "mall":
                    if (parentView != null) {
                        parentView.invokeOperation("mall");
                        getView().sendFormAction(parentView);
                    }
                    break;
                case "saleorder":
                    if (parentView != null) {
                        parentView.invokeOperation("saleorder");
                        getView().sendFormAction(parentView);
                    }
                    break;
                case "ordersign":
                    if (parentView != null) {
                        parentView.invokeOperation("saleorder");
                        parentView.getPageCache().put("ordersign","true");
                        getView().sendFormAction(parentView);
                    }
                    break;
                case "moneyincome":
                    //我的资金
                    this.jumpToMoneyIncome();
                    break;
                case "returnorder":
                    this.getView().invokeOperation("openreturnorder");
                    break;
                case "mybalance":
                    this.jumpToRebatePage();
                    break;
                case "deliveryconfirm":
                    this.getView().invokeOperation("opendeliveryconfirm");
                    break;
                case "deliveryserivce":
                    this.getView().invokeOperation("opendeliveryserivce");
                    break;
                case "instockserivce":
                    this.getView().invokeOperation("openinstockserivce");
                    break;
                case "outstockserivce":
                    this.getView().invokeOperation("openoutstockserivce");
                    break;
                case "salevolumebill":
                    this.getView().invokeOperation("opensalevolumebill");
                    break;
                case "channelsalerpt":
                    this.getView().invokeOperation("openchannelsalerpt");
                    break;
                case "valetorderlist":
                    this.getView().invokeOperation("openvaletorderlist");
                    break;
                case "channelinvserivce":
                    this.getView().invokeOperation("openchannelinvserivce");
                    break;
            }
        }
        // Called for every action ID, including after the all-apps handling.
        super.closedCallBack(closedCallBackEvent);
    }

    private void jumpToRebatePage() {
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setFormId("ocdma_amountindex");
        this.getView().showForm(mobileBillShowParameter);
    }

    private void jumpToChannelSaleRpt() {
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setFormId("ocdma_salevolumerpt");
        this.getView().showForm(mobileBillShowParameter);
    }

    /**
     * Counts the marketable goods that have a promotion policy and writes it to "activitymessage";
     * triggered from clientCallBack after the page is shown.
     */
    private void getPromotionGoods() {
        long orderChannelId = this.getOrderChannelId();
        long saleOrgId = this.getSaleOrgId();
        long saleChannelId = this.getSaleChannelId();
        String supplyRelation = this.getSupplyRelation();
        Label activityMessage = this.getControl("activitymessage");
        DynamicObjectCollection marketableGoods = this.getMarketableGoods(orderChannelId, saleOrgId, saleChannelId);
        if (marketableGoods == null || marketableGoods.isEmpty()) {
            activityMessage.setText("0");
            return;
        }
        // The promotion lookup takes item IDs as strings, unlike the Long IDs used by
        // loadAttentionItemCount.
        List<String> itemIdList = marketableGoods.stream().map((k) -> k.getString("id")).collect(Collectors.toList());
        Map<Long, List<Object>> promotionPolicyMap = PromotionHelper.getPromotionPolicy(orderChannelId, saleOrgId, saleChannelId, supplyRelation, itemIdList);
        // The count is the number of keys in the policy map, so an item with several policies
        // counts once.
        int promotionGoodsNumber = promotionPolicyMap.size(); // 特价货品数量
        activityMessage.setText(String.valueOf(promotionGoodsNumber));
    }

    /**
     * When the item-status parameter contains "1", restricts to itemstatus "0": it builds a new
     * filter for null input or ANDs onto the given one in place. Otherwise it returns null and
     * leaves a given filter unchanged.
     */
    private QFilter getItemStatusQFilter(QFilter qFilter) {
        String itemStatusControl = SysParamsUtil.getItemStatusControl();
        boolean ocbmallControl = itemStatusControl.contains("1");
        if (ocbmallControl) {
            if (qFilter == null) {
                qFilter = new QFilter("itemstatus", "=", "0");
            } else {
                qFilter.and("itemstatus", "=", "0");
            }
        } else {
            qFilter = null;
        }
        return qFilter;
    }

    private DynamicObjectCollection getMarketableGoods(long orderChannelId, long saleOrgId, long saleChannelId) {
        QFilter qFilter = new QFilter("itemtypeid", "!=", 870945697287898112L);
        // The return value is ignored on purpose: the status condition is ANDed into qFilter in
        // place, and when status control is off qFilter keeps only the item-type condition.
        getItemStatusQFilter(qFilter);
        return (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService",
                "getMarketableGoods", new Object[]{saleOrgId, saleChannelId, orderChannelId, qFilter});
    }

    /**
     * 展示弹窗
     *
     * @param itemList          展示列表
     * @param title             标题
     * @param supplierId        供应商id,销售组织id/销售渠道id
     * @param supplyRelationId  货品货源id
     */
    private void showWindow(List<JSONObject> itemList, String title, long supplierId, long supplyRelationId) {
        // Mutates itemList; for cached data this is safe for the cache because each load
        // deserializes a new list from the stored JSON string.
        filterItem(itemList, supplierId);
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId("ocdma_showwindow");
        OpenStyle openStyle = mobileFormShowParameter.getOpenStyle();
        // Opens the show window as a new tab page with target key "showwindow";
        // updateItemTypeGoodsExhibition calls this once per enabled item type.
        openStyle.setShowType(ShowType.NewTabPage);
        openStyle.setTargetKey("showwindow");
        mobileFormShowParameter.setCustomParam("title", title);
        mobileFormShowParameter.setCustomParam("itemList", itemList);
        mobileFormShowParameter.setCustomParam("supplyRelationId", supplyRelationId);
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * Keeps only items whose supplier matches supplierId: for channel supply that is
     * saleCustomerId, otherwise saleorgid. With supplierId 5, a channel-supplied item with
     * saleCustomerId 7 is removed. Zero or an empty list skips filtering.
     */
    private void filterItem(List<JSONObject> itemList, long supplierId) {
        if (supplierId == 0L || CollectionUtils.isEmpty(itemList)) {
            return;
        }
        itemList.removeIf(item -> {
            String supplyRelation = item.getString("supplyRelation");
            long itemSupplierId;
            if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
                itemSupplierId = item.getLong("saleCustomerId");
            } else {
                itemSupplierId = item.getLong("saleorgid");
            }
            return itemSupplierId != supplierId;
        });
    }

    /**
     * 加载显示操作
     *
     */
    private void loadShowWindow() {
        // Supplier is the sale channel for channel supply and the sale organization otherwise,
        // matching the per-item rule in filterItem.
        long orderChannelId = this.getOrderChannelId();
        long saleOrgId = this.getSaleOrgId();
        long saleChannelId = this.getSaleChannelId();
        String supplyRelation = this.getSupplyRelation();
        long supplierId;
        if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
            supplierId = saleChannelId;
        } else {
            supplierId = saleOrgId;
        }
        DynamicObject firstPageCfgData = findFirstPageCfgData();
        DynamicObjectCollection itemTypeList = getItemTypeList(firstPageCfgData);
        IAppCache appCache = AppCache.get("ocdma");
        JSONObject data = appCache.get("lasttopitem_01" + orderChannelId, JSONObject.class);
        // Type "A" (top-ordered goods) applies when the config enables no item type, and type "B"
        // (goods per item type) applies otherwise.
        String type = CollectionUtils.isEmpty(itemTypeList) ? "A" : "B";
        // Cached data is reused only when its type matches the current one. In this code it is
        // rebuilt only when missing or after the configuration switches between A and B.
        boolean isSameType = data != null && data.getString("type").equalsIgnoreCase(type);
        if (data == null || !isSameType) {
            data = new JSONObject();
            if ("A".equalsIgnoreCase(type)) {
                List<JSONObject> itemList = (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ocbmall",
                        "OrderService", "getMostAmountOrderGoods", new Object[]{orderChannelId});
                data.put("type", "A");
                // Keeps at most the first ten goods, so fifteen returned goods become ten, while a
                // null or short list is stored as is.
                data.put("data", SerializationUtils.toJsonString(itemList != null && itemList.size() > 10 ? itemList.subList(0, 10) : itemList));
            } else {
                Map<Long, List<JSONObject>> marketableGoodsMap = (Map<Long, List<JSONObject>>) DispatchServiceHelper.invokeBizService("occ", "ocbmall",
                        "OrderService", "getShowItemListGroupByType", new Object[]{orderChannelId, itemTypeList});
                data.put("type", "B");
                // Each type's goods list is stored as its own JSON string inside the serialized
                // map; the read path below parses both levels.
                data.put("data", SerializationUtils.toJsonString(marketableGoodsMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> SerializationUtils.toJsonString(entry.getValue())))));
            }
            appCache.put("lasttopitem_01" + orderChannelId, data);
        }
        if ("A".equalsIgnoreCase(type)) {
            this.showWindow(SerializationUtils.fromJsonStringToList(data.get("data").toString(), JSONObject.class),
                    ResManager.loadKDString("最近一个月订货量最多的商品", "HomePlugin_0", "occ-ocdma-formplugin"), supplierId, this.getSupplyRelationId());
        } else {
            // After the JSON round trip the map keys come back as strings, so they are converted
            // to Long to match the item type IDs looked up later.
            this.updateItemTypeGoodsExhibition(itemTypeList, ((Map<String, String>) SerializationUtils.fromJsonString(data.get("data").toString(), Map.class))
                    .entrySet().stream().collect(Collectors.toMap(entry -> Long.valueOf(entry.getKey()), entry -> SerializationUtils.fromJsonStringToList(entry.getValue().toString(), JSONObject.class)))
                    , orderChannelId, supplierId, this.getSupplyRelationId());
        }
    }

    private void updateItemTypeGoodsExhibition(DynamicObjectCollection itemTypeList, Map<Long, List<JSONObject>> marketableGoodsMap, long orderChannelId, long supplierId, long supplyRelationId) {
        // Sorted ascending by typelevel, which sets the order in which show windows open.
        itemTypeList.sort(Comparator.comparingInt(itemType -> itemType.getInt("typelevel")));
        for (DynamicObject itemType : itemTypeList) {
            long itemTypeId = itemType.getLong("id");
            // A type with no entry in the map yields null, which is passed on to showWindow and
            // filterItem.
            List<JSONObject> itemList = marketableGoodsMap.get(itemTypeId);
            this.showWindow(itemList, itemType.getString("itemtype"), supplierId, supplyRelationId);
        }
    }

    private boolean isMiniMallHome(){
        // Assumes a parent view exists; the result selects both the banner base data and the home
        // configuration number.
        return "ocdma_mallhomeindex".equals(getView().getParentView().getEntityId());
    }

    /**
     * 查询首页配置单配置
     *
     * @return
     */
    private DynamicObject findFirstPageCfgData() {
        // Loads configuration "SY04" for the mini-mall home and "SY02" otherwise, read through the
        // cache.
        QFilter filters = new QFilter("number", "=", isMiniMallHome() ? "SY04" : "SY02");
        return BusinessDataServiceHelper.loadSingleFromCache("ocdbd_firstpageconfig", filters.toArray());
    }

    /**
     * 获取配置单中启用的商品分类品类
     *
     * @param portalCfg
     * @return
     */
    private DynamicObjectCollection getItemTypeList(DynamicObject portalCfg) {
        DynamicObjectCollection dynamicObjectCollection = portalCfg.getDynamicObjectCollection("usetypeentity");
        // Disabled types are removed in place from the configuration's entry collection, and that
        // same collection is returned.
        dynamicObjectCollection.removeIf(itemType -> !itemType.getBoolean("typeusestatus"));
        return portalCfg.getDynamicObjectCollection("usetypeentity");
    }

    private void getSaleDateFilter(QFilter filter){
        String dateSelect= (String) this.getModel().getValue("saledateselect");
        // "B" is yesterday, "D" this week and "E" this month; any other value means today. Each
        // range runs from the first day's start up to, but excluding, the last day's end value.
        switch(dateSelect){
            case "B":
                //昨天
                filter.and("bizdate",">=",DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(1))));
                filter.and("bizdate","<",DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().minusDays(1))));
                break;
            case "D":
                //本周
                filter.and("bizdate",">=",DateUtil.getDayFirst(DateUtil.getFirstDayOfWeek()));
                filter.and("bizdate","<",DateUtil.getDayLast(DateUtil.getLastDayOfWeek()));
                break;
            case "E":
                //本月
                filter.and("bizdate",">=",DateUtil.getDayFirst(DateUtil.getFirstDayOfMonth()));
                filter.and("bizdate","<",DateUtil.getDayLast(DateUtil.getLastDayOfMonth()));
                break;
            default:
                //今日
                filter.and("bizdate",">=",DateUtil.getDayFirst(DateUtil.getNowDate()));
                filter.and("bizdate","<",DateUtil.getDayLast(DateUtil.getNowDate()));
                break;
        }
    }

    /**
     * 获取渠道授权ID
     *
     * @return
     */
    private long getSupplyRelationId() {
        // Casts the F7 primary key to Long; this is only reached after beforeBindData has set the
        // field.
        return (Long) this.getF7PKValue("supplyrelationid");
    }

    /**
     * 获取订货渠道ID
     *
     * @return
     */
    private long getOrderChannelId() {
        // This and the following getters read fields of the supply relation F7 object;
        // "orderchannel.id" here, the sale organization, sale channel and supply type in the
        // others.
        return this.getF7Value("supplyrelationid").getLong("orderchannel.id");
    }

    /**
     * 获取销售组织ID
     *
     * @return
     */
    private long getSaleOrgId() {
        return this.getF7Value("supplyrelationid").getLong("saleorg.id");
    }

    /**
     * 获取销售渠道ID
     *
     * @return
     */
    private long getSaleChannelId() {
        return this.getF7Value("supplyrelationid").getLong("salechannel.id");
    }

    /**
     * 获取货源类型
     *
     * @return
     */
    private String getSupplyRelation() {
        return this.getF7Value("supplyrelationid").getString("supplyrelation");
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Answers the "promotiongoods" callback queued in beforeBindData; other callback names are
        // ignored.
        if ("promotiongoods".equals(e.getName())) {
            this.getPromotionGoods();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            // Only a change to the sales date range reloads the channel sales figures; all other
            // properties pass straight to the superclass.
            case "saledateselect":
                this.loadChannelSaleVolume(this.getSaleChannelId());
                break;
        }
        super.propertyChanged(e);
    }

}
