/*
 * Drives a mobile home page for an ordering channel. Before binding it picks the banner source,
 * stores the selected supply relation, then fills labels with prepayment and rebate balances,
 * today, week and month sales totals, own versus subordinate inventory, the followed item count
 * and product showcase windows. The getters for order channel, sale org, sale channel and supply
 * relation all read the supplyrelationid value, so it must be set before any loader runs. The
 * promotion count is filled later through a client callback. Clicks on quick entries, and the
 * entry picked in the all-apps form, either open floating forms or ask the parent view to run an
 * operation.
 */
package kd.occ.ocdma.formplugin.home;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Date;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.business.promotion.PromotionHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.util.LogUtil;

/**
 * 首页插件
 */
public class HomePlugin extends OcdmaFormMobPlugin {

    /**
     * 首页轮播图
     */
    private static final String CAROUSELFIGUREAP = "carouselfigureap";
    /**
     * Keys of the quick-entry controls; each is registered for clicks in registerListener and
     * matched by key in the click switch.
     */
    private static final String QUICK_PROMOTION = "activity";
    private static final String QUICK_BUYAGAIN = "buyagain";
    private static final String QUICK_REBATEDETAIL = "rebatedetail";
    private static final String QUICK_SALERPTDETAIL = "salerptdetail";
    private static final String QUICK_CHANNELINVDETAIL = "channelinvdetail";
    private static final String QUICK_ALLAPP = "allapp";
    //市场费用申请
    private static final String QUICK_COSTAPPLY = "costapply";
    //货款收益
    private static final String QUICK_MONEYINCOME = "moneyincome";
    private static final String QUICK_FOLLOW = "follow";
    private static final String QUICK_DELIVERYCONFIRM = "deliveryconfirm";
    private static final String QUICK_ORDERSIGN = "ordersign";

    /**
     * Keys of the two sales panels, registered for clicks together with the quick entries.
     */
    private static final String CHANNELSALEQTYPANEL = "channelsaleqtypanel";
    private static final String CHANNELSALEAMOUNTPANEL = "channelsaleamountpanel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A key handled in click must also be in this list, otherwise clicking that control never
        // reaches the switch.
        this.addClickListeners(QUICK_BUYAGAIN,QUICK_PROMOTION,QUICK_REBATEDETAIL,CHANNELSALEQTYPANEL,
                CHANNELSALEAMOUNTPANEL,QUICK_ALLAPP,QUICK_COSTAPPLY,QUICK_MONEYINCOME,QUICK_FOLLOW,QUICK_DELIVERYCONFIRM,QUICK_ORDERSIGN,
                QUICK_SALERPTDETAIL,QUICK_CHANNELINVDETAIL);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 设置首页图片
        // 1.获取控件
        CarouselFigure carouselFigure = this.getControl(CAROUSELFIGUREAP);
        // 2.设置基础资料
        carouselFigure.setBasdataNumber(isMiniMallHome() ? "ocdma_mallbanner" : "ocdma_banner");
        // 3.更新本地缓存
        carouselFigure.updateValue();

        // 获取渠道授权
        long supplyRelationId = getChannelAuthorize();
        // A zero id stops loading here, so supplyrelationid stays unset and every data label keeps
        // its unfilled value.
        if (supplyRelationId == 0) {
            return;
        }
        // Must come before the loaders, because the order channel, sale org, sale channel and
        // supply relation getters all read this field.
        this.setValue("supplyrelationid", supplyRelationId);

        //快捷入口的弹窗
        this.loadShowWindow();
        // Prepayment and rebate balances are looked up through the order channel's settlement
        // channel rather than the order channel itself.
        this.loadRebateAmount(this.getOrderChannelId());
        //渠道销量数据
        this.loadChannelSaleVolume();

        //加载可用库存数据
        this.loadChannelInv();

        // Registers a client callback named promotiongoods; clientCallBack answers that name by
        // counting promotion goods, so this count is filled in a later round trip rather than
        // during binding.
        this.getView().addClientCallBack("promotiongoods");

        //加载关注的商品
        this.loadAttentionItemCount();
    }

    /**
     * 加载关注的商品
     */
    private void loadAttentionItemCount() {

        Label followMessage = this.getControl("followmessage");

        long orderChannelId = this.getOrderChannelId();
        long saleOrgId = this.getSaleOrgId();
        long saleChannelId = this.getSaleChannelId();

        // When item status control is off this filter is null and the service gets no item status
        // condition.
        QFilter filter = getItemStatusQFilter(null);
        // 获取可用商品列表
        DynamicObjectCollection marketableGoods = (DynamicObjectCollection) DispatchServiceHelper
                .invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoods",
                        new Object[]{saleOrgId, saleChannelId, orderChannelId, filter});

        // A null or empty goods list shows 0 and skips the attention query.
        if (marketableGoods == null || marketableGoods.isEmpty()) {
            followMessage.setText("0");
            return;
        }
        List<Long> marketableGoodIds = marketableGoods.stream().map(k -> k.getLong("id"))
                .collect(Collectors.toList());

        // Only attention records whose item is among the marketable ids are counted, so a followed
        // item that is no longer marketable does not add to the label.
        List<Long> attentionIds = ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_attention", "itemid", marketableGoodIds );
        followMessage.setText(attentionIds.size() +"");
    }

    /**
     * 加载返利余额数据
     */
    private void loadRebateAmount(long orderChannelId) {

        DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
        // A missing channel record falls back to 0, and that 0 is still passed on to the rebate
        // service.
        long balanceChannelId = orderChannel != null ? orderChannel.getLong("balancechannel_id") : 0L;//订货渠道对应的结算渠道

        Label prepaymentAmount_label = this.getControl("prepaymentamount");
        // Account type C feeds the prepayment label and type A the rebate label; both are rounded
        // half-up to two decimals, e.g. 12.345 shows as 12.35 and 7 as 7.00.
        BigDecimal prepaymentAmount = getRebateAccount(balanceChannelId, "C");
        prepaymentAmount_label.setText(prepaymentAmount.setScale(2, RoundingMode.HALF_UP).toEngineeringString());
        Label rebateAmount_label = this.getControl("rebateamount");
        BigDecimal rebateAmount = getRebateAccount(balanceChannelId, "A");
        rebateAmount_label.setText(rebateAmount.setScale(2, RoundingMode.HALF_UP).toEngineeringString());

    }

    /**
     * 获取渠道的返利结算账户合计实时金额
     *
     * @param orderChannelId
     * @param accountType
     * @return
     */
    private BigDecimal getRebateAccount(long orderChannelId, String accountType) {
        // Any failure of the remote call, including a missing "data" object, is logged and yields
        // zero, as does a missing total, so the label shows 0.00.
        BigDecimal accountAmount = BigDecimal.ZERO;
        // The channel id is sent as a string together with the account type code.
        try {
            //获取预付款账户渠道结算账户合计实时金额
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "occba",
                    "Occba_rebateService", "getCollectAccountAmount",
                    new Object[]{orderChannelId+"", accountType});

            BigDecimal totalAmount = result.getJSONObject("data").getBigDecimal("totalAmount");
            return totalAmount != null ? totalAmount : accountAmount;
        } catch (Exception e) {
            LogUtil.info(this.getClass(), e);
        }
        return accountAmount;
    }

    /**
     * Builds today, this week and this month totals from a single query: it takes the widest span
     * of the week and month windows as the query range, then adds each row into every period whose
     * bounds contain its business date.
     */
    private void loadChannelSaleVolume() {
        // 查询今天销售数据
        Date firstToday = DateUtil.getDayFirst(DateUtil.getNowDate());
        Date lastToday = DateUtil.getDayLast(DateUtil.getNowDate());

        // 查询本周销售数据
        Date firstDayOfWeek = DateUtil.getDayFirst(DateUtil.getFirstDayOfWeek());
        Date lastDayOfWeek = DateUtil.getDayLast(DateUtil.getLastDayOfWeek());

        // 查询本月销售数据
        Date firstDayOfMonth = DateUtil.getDayFirst(DateUtil.getFirstDayOfMonth());
        Date lastDayOfMonth = DateUtil.getDayLast(DateUtil.getLastDayOfMonth());

        //以最大的时间限制为查询范围
        Date startDate = firstDayOfMonth;
        Date endDate = lastDayOfMonth;
        // A week can cross a month boundary, so the range is widened to cover both; e.g. if the
        // week runs from the 29th of last month to the 4th, the start moves back to the 29th while
        // the end stays at this month's last day.
        if (startDate.compareTo(firstDayOfWeek) > 0)
            startDate = firstDayOfWeek;

        if (endDate.compareTo(lastDayOfWeek) < 0)
            endDate = lastDayOfWeek;

        BigDecimal todayamount = BigDecimal.ZERO;
        BigDecimal todayqty = BigDecimal.ZERO;

        BigDecimal weekamount = BigDecimal.ZERO;
        BigDecimal weekqty = BigDecimal.ZERO;

        BigDecimal monthamount = BigDecimal.ZERO;
        BigDecimal monthqty = BigDecimal.ZERO;

        //查询渠道销售量数据
        QFilter filter = new QFilter("channel", "in", CUserHelper.getAuthorizedChannelIdList());
        filter.and("billstatus", "=", "C");
        filter.and("bizdate", ">=", startDate);
        // The upper bound is the day-last value of the chosen end date, compared with less-than.
        filter.and("bizdate", "<", endDate);

        String selectFields = "bizdate,entryentity.qty,entryentity.amount";
        DynamicObjectCollection saleVolumes = QueryServiceHelper.query("occbo_salevolume",
                selectFields, filter.toArray());
        //处理渠道销量数据
        if (!CollectionUtils.isEmpty(saleVolumes)) {
            for (DynamicObject saleVolume : saleVolumes) {
                // The select reaches into entryentity, so each row is one entry line and a bill
                // with several entries contributes several rows sharing the same bizdate.
                BigDecimal qty = saleVolume.getBigDecimal("entryentity.qty");
                BigDecimal amount = saleVolume.getBigDecimal("entryentity.amount");
                Date bizDate = saleVolume.getDate("bizdate");

                // The three checks are independent, so a row dated today adds its qty and amount
                // to the today, week and month totals alike.
                if (bizDate.compareTo(firstToday) >= 0 && bizDate.compareTo(lastToday) <= 0) {
                    //当前在今天的范围
                    todayqty = todayqty.add(qty);
                    todayamount = todayamount.add(amount);
                }

                if (bizDate.compareTo(firstDayOfWeek) >= 0 && bizDate.compareTo(lastDayOfWeek) <= 0) {
                    //在本周
                    weekqty = weekqty.add(qty);
                    weekamount = weekamount.add(amount);
                }

                if (bizDate.compareTo(firstDayOfMonth) >= 0 && bizDate.compareTo(lastDayOfMonth) <= 0) {
                    //在本月
                    monthqty = monthqty.add(qty);
                    monthamount = monthamount.add(amount);
                }
            }
        }

        //今日
        Label channelsaleqty_label = this.getControl("channelsaleqty");
        // Quantities drop trailing zeros and print without exponent, e.g. 12.500 shows as 12.5 and
        // 100.00 as 100.
        channelsaleqty_label.setText(todayqty.stripTrailingZeros().toPlainString());
        Label channelsaleamount_label = this.getControl("channelsaleamount");
        channelsaleamount_label.setText(formatAmount(todayamount));

        //本周
        Label weeksaleqty_label = this.getControl("weeksaleqty");
        weeksaleqty_label.setText(weekqty.stripTrailingZeros().toPlainString());
        Label weeksaleamount_label = this.getControl("weeksaleamount");
        weeksaleamount_label.setText(formatAmount(weekamount));

        //本月
        Label monthsaleqty_label = this.getControl("monthsaleqty");
        monthsaleqty_label.setText(monthqty.stripTrailingZeros().toPlainString());
        Label monthsaleamount_label = this.getControl("monthsaleamount");
        monthsaleamount_label.setText(formatAmount(monthamount));
    }

    /**
     * Groups thousands and keeps exactly two decimals, e.g. 1234.5 becomes 1,234.50 and 0.005
     * rounds half-up to 0.01.
     */
    private String formatAmount(BigDecimal amount) {
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");// 构造方法的字符格式这里如果小数不足2位,会以0补足.
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP); //四舍五入
        return decimalFormat.format(amount);
    }

    /**
     * 加载渠道可用库存数据
     */
    private void loadChannelInv() {

        //渠道库存数据
        long loginChannelId = this.getChannelId();
        // Inventory is requested for all authorized channels; the channel from getChannelId then
        // decides which rows count as own stock.
        List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
        List<JSONObject> channelInvAccResults = (List<JSONObject>) DispatchServiceHelper.invokeBizService(
                "occ", "ococic",
                "ChannelInvAccService", "queryChannelAvailableInventory", new Object[]{channelIdList, null});

        // With no inventory rows both labels are left as they were rather than set to 0.
        if (!CollectionUtils.isEmpty(channelInvAccResults)) {
            BigDecimal suminvqty = BigDecimal.ZERO;
            BigDecimal sumunderinvqty = BigDecimal.ZERO;

            for (JSONObject invAcc : channelInvAccResults) {
                BigDecimal stockqty = invAcc.getBigDecimal("stockqty");
                long channelid = invAcc.getLong("channelid");
                // Rows for the login channel add to own stock and every other authorized channel
                // adds to the subordinate total; e.g. rows (login, 5), (other, 3), (other, 2) show
                // 5 and 5.
                if(channelid==loginChannelId)
                    suminvqty = suminvqty.add(stockqty);
                else
                    sumunderinvqty = sumunderinvqty.add(stockqty);
            }
            //我仓
            Label invqty_label = this.getControl("invqty");
            invqty_label.setText(suminvqty.stripTrailingZeros().toPlainString());
            //下级仓
            Label underinvqty_label = this.getControl("underinvqty");
            underinvqty_label.setText(sumunderinvqty.stripTrailingZeros().toPlainString());
        }
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key; branches that go through the parent view do
        // nothing when this page has no parent view.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case QUICK_BUYAGAIN: {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.invokeOperation("saleorder");
                    // sendFormAction forwards the actions queued on the parent view through this
                    // view's response.
                    this.getView().sendFormAction(parentView);
                }
                break;
            }

            case QUICK_PROMOTION: {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    // The flag is written into the parent's page cache before the mall operation
                    // is invoked; the follow entry below uses the same order with
                    // isFromHomeAttention.
                    IPageCache pageCache = parentView.getService(IPageCache.class);
                    // 记录是否打开促销活动页面的缓存
                    pageCache.put("isFromHomePromotion", "true");
                    parentView.invokeOperation("mall");
                    this.getView().sendFormAction(parentView);
                }
                break;
            }
            case QUICK_REBATEDETAIL: {
                //我的返利余额
                jumpToRebatePage();
                break;
            }
            case QUICK_ALLAPP: {
                //所有快捷入口
                jumpToAllAppPage();
                break;
            }

            case QUICK_COSTAPPLY:
                jumpToMarketCostApply();
                break;
            case QUICK_MONEYINCOME:
                jumpToMoneyIncome();
                break;

            case QUICK_FOLLOW: {
                //关注
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    IPageCache pageCache = parentView.getService(IPageCache.class);
                    // 记录是否打开关注商品页面的缓存
                    pageCache.put("isFromHomeAttention", "true");
                    parentView.invokeOperation("mall");
                    this.getView().sendFormAction(parentView);
                }
                break;
            }

            case QUICK_DELIVERYCONFIRM: {
                // Delivery confirmation opens directly as a floating form, without going through
                // the parent view.
                MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
                mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                mobileBillShowParameter.setFormId("ocdma_deliveryconfirm");
                this.getView().showForm(mobileBillShowParameter);
                break;
            }

            case QUICK_ORDERSIGN: {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.invokeOperation("saleorder");
                    // Here the flag goes into the parent's page cache after the saleorder
                    // operation is invoked but before the parent's actions are sent.
                    IPageCache pageCache = parentView.getPageCache();
                    // 记录订单签收标识的缓存
                    pageCache.put("ordersign", "true");
                    this.getView().sendFormAction(parentView);
                }
                break;
            }

            case QUICK_SALERPTDETAIL:
                   jumpToChannelSaleRpt();
                   break;

            case QUICK_CHANNELINVDETAIL:
                   jumpToChannelInv();
                   break;
        }
    }

    private void jumpToMoneyIncome() {

        // Opens the same ocdma_amountindex form as the rebate entry, but with the custom parameter
        // view set to paymenthistory.
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setCustomParam("view", "paymenthistory");
        mobileBillShowParameter.setFormId("ocdma_amountindex");
        this.getView().showForm(mobileBillShowParameter);
    }

    private void jumpToMarketCostApply() {

        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setFormId("ocdma_marketcost_apply");
        this.getView().showForm(mobileBillShowParameter);
    }

    private void jumpToAllAppPage() {
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setFormId("ocdma_allapp");

        // The close callback tagged with the all-apps key is what lets closedCallBack act on the
        // entry chosen in that form.
        mobileBillShowParameter.setCloseCallBack(new CloseCallBack(this, QUICK_ALLAPP));
        this.getView().showForm(mobileBillShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // Only results of the all-apps form are handled; their return data names the chosen entry,
        // and a null return does nothing.
        String key = closedCallBackEvent.getActionId();
        if (QUICK_ALLAPP.equals(key)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            IFormView parentView = this.getView().getParentView();

            // mall, saleorder and ordersign mirror the matching quick entries on the parent view,
            // moneyincome and mybalance open floating forms, and the remaining names run an open
            // operation on this view; an unmatched name takes no action.
            switch (returnData.toString()) {
                case "mall":
                    if (parentView != null) {
                        parentView.invokeOperation("mall");
                        this.getView().sendFormAction(parentView);
                    }
                    break;
                case "saleorder":
                    if (parentView != null) {
                        parentView.invokeOperation("saleorder");
                        this.getView().sendFormAction(parentView);
                    }
                    break;
                case "ordersign":
                    if (parentView != null) {
                        parentView.invokeOperation("saleorder");
                        IPageCache pageCache = parentView.getPageCache();
                        // 记录订单签收标识的缓存
                        pageCache.put("ordersign", "true");
                        this.getView().sendFormAction(parentView);
                    }
                    break;
                case "moneyincome":
                    jumpToMoneyIncome();
                    break;
                case "returnorder":
                    this.getView().invokeOperation("openreturnorder");
                    break;
                case "mybalance":
                    jumpToRebatePage();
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
        // The base class still receives every close event, including the all-apps one handled
        // above.
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 进入返利明细表Form表单页面
     */
    private void jumpToRebatePage() {
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setFormId("ocdma_amountindex");
        this.getView().showForm(mobileBillShowParameter);
    }

    /**
     * 进入渠道销量统计表Form表单页面
     */
    private void jumpToChannelSaleRpt() {
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setFormId("ocdma_salevolumerpt");
        this.getView().showForm(mobileBillShowParameter);
    }

    /**
     * 进入渠道可用库存Form表单页面
     */
    private void jumpToChannelInv() {
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setFormId("ocdma_channelinv");
        this.getView().showForm(mobileBillShowParameter);
    }

    /**
     * 获取促销商品
     *
     */
    private void getPromotionGoods() {
        long orderChannelId = this.getOrderChannelId();
        long saleOrgId = this.getSaleOrgId();
        long saleChannelId = this.getSaleChannelId();
        String supplyRelation = this.getSupplyRelation();

        Label activityMessage = this.getControl("activitymessage");

        // 获取可用商品列表
        DynamicObjectCollection marketableGoods = getMarketableGoods(orderChannelId, saleOrgId, saleChannelId);
        if (marketableGoods == null || marketableGoods.isEmpty()) {
            activityMessage.setText("0");
            return;
        }

        // Ids are passed as strings here, unlike the Long ids used for the attention lookup.
        List<String> marketableGoodIds = marketableGoods.stream().map(k -> k.getString("id"))
                .collect(Collectors.toList());

        //查询可用促销
        Map<Long, List<Object>> promotionPolicyMap =
                PromotionHelper.getPromotionPolicy(orderChannelId, saleOrgId, saleChannelId, supplyRelation, marketableGoodIds);
        // The label shows the number of keys in the returned policy map.
        int promotionGoodsNumber = promotionPolicyMap.size();
        activityMessage.setText(String.valueOf(promotionGoodsNumber));
    }

    /**
     * Adds an itemstatus equals 0 condition when the item status control parameter contains 1: a
     * null input gets a new filter, while a given filter is changed in place and returned. With
     * control off it returns null and leaves any given filter untouched.
     */
    private QFilter getItemStatusQFilter(QFilter filter) {
        String itemStatusControl = SysParamsUtil.getItemStatusControl();
        boolean ocbmallControl = itemStatusControl.contains("1");
        if (ocbmallControl) {
            if (filter == null) {
                return new QFilter("itemstatus", "=", "0");
            }
            filter.and("itemstatus", "=", "0");
            return filter;
        }
        return null;
    }

    private DynamicObjectCollection getMarketableGoods(long orderChannelId, long saleOrgId, long saleChannelId) {
        // getItemStatusQFilter changes this filter in place, so its return value is not needed;
        // with control off only the item type exclusion applies.
        QFilter filter = new QFilter("itemtypeid", "!=", 870945697287898112L);//排除指定商品类型
        getItemStatusQFilter(filter);
        return (DynamicObjectCollection) DispatchServiceHelper
                .invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoods",
                        new Object[]{saleOrgId, saleChannelId, orderChannelId, filter});
    }

    /**
     * 设置弹窗所需参数
     *
     *
     * @param itemList      商品List
     * @param title         标题
     * @param supplierId    货源商ID
     * @param supplyRelationId 授权汇总表Id
     */

    private void showWindow(List<JSONObject> itemList, String title, long supplierId, long supplyRelationId) {
        // filterItem removes items from the passed list itself, so the form receives the already
        // filtered list.
        filterItem(itemList, supplierId);
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId("ocdma_showwindow");
        OpenStyle openStyle = mobileFormShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.NewTabPage);
        // Each window opens as a new tab page with target key showwindow, carrying title, item
        // list and supply relation id as custom parameters.
        openStyle.setTargetKey("showwindow");
        mobileFormShowParameter.setCustomParam("title", title);
        mobileFormShowParameter.setCustomParam("itemList", itemList);
        mobileFormShowParameter.setCustomParam("supplyRelationId", supplyRelationId);
        this.getView().showForm(mobileFormShowParameter);
    }


    /**
     * 移除货源商与当前货源商不一致的商品
     *
     * @param itemList
     * @param supplierId
     */
    private void filterItem(List<JSONObject> itemList, long supplierId) {
        // A zero supplier or an empty list keeps every item.
        if (supplierId == 0 || CollectionUtils.isEmpty(itemList))
            return;
        itemList.removeIf(item -> {
            String supplyRelation = item.getString("supplyRelation");
            long itemSupplierId;
            // The item's supplier is read from saleCustomerId under channel supply and from
            // saleorgid otherwise, matching how loadShowWindow chooses supplierId; e.g. with
            // supplierId 100 only items whose chosen field is 100 remain.
            if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
                itemSupplierId = item.getLong("saleCustomerId");
            } else {
                itemSupplierId = item.getLong("saleorgid");
            }
            return itemSupplierId != supplierId;
        });
    }

    /**
     * 加载首页商品橱窗
     */
    private void loadShowWindow() {
        long orderChannelId = this.getOrderChannelId();
        long saleOrgId = this.getSaleOrgId();
        long saleChannelId = this.getSaleChannelId();
        String supplyRelation = this.getSupplyRelation();
        long supplierId;
        // Under channel supply the supplier is the sale channel, otherwise the sale org;
        // showWindow uses it to drop items from other suppliers.
        if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
            supplierId = saleChannelId;
        } else {
            supplierId = saleOrgId;
        }

        DynamicObject firstPageCfgData = this.findFirstPageCfgData();
        DynamicObjectCollection itemTypeList = getItemTypeList(firstPageCfgData);

        JSONObject data;
        // 先查缓存中有无值
        IAppCache appCache = AppCache.get("ocdma");

        // The entry is keyed per order channel in the ocdma app cache and holds a type marker plus
        // a serialized data string.
        data = appCache.get("lasttopitem_01" + orderChannelId, JSONObject.class);

        // With no enabled item types in the home page config the showcase uses type A, the most
        // ordered goods; otherwise type B, goods grouped per configured item type.
        String type = CollectionUtils.isEmpty(itemTypeList) ? "A" : "B";

        // An entry built for the other type is treated like a miss, so changing the configuration
        // rebuilds the entry on the next load.
        boolean isSameType =data != null && data.getString("type").equalsIgnoreCase(type);

        //缓存不存在或缓存的类型与系统配置的不一致时重新加载
        if (data == null || !isSameType) {
            data = new JSONObject();

            if ("A".equalsIgnoreCase(type)) {
                //A-重点商品
                List<JSONObject> itemList = (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ",
                        "ocbmall", "OrderService",
                        "getMostAmountOrderGoods", new Object[] { orderChannelId });

                data.put("type", "A");
                // Only the first ten items are stored, e.g. 15 returned items are cut to indexes 0
                // to 9; a null list is serialized as it is.
                data.put("data",SerializationUtils.toJsonString(itemList!=null&&itemList.size()>10?itemList.subList(0, 10):itemList));//取前10个热门商品
            } else {
                // 获取可用商品列表
                //B-自定义商品
                Map<Long, List<JSONObject>> marketableGoodsMap =
                        (Map<Long, List<JSONObject>>) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService",
                                "getShowItemListGroupByType", new Object[]{orderChannelId, itemTypeList});
                data.put("type", "B");
                // Each group's list is serialized on its own, so the stored data is a JSON map
                // from type id to a JSON string; the read path below undoes both levels.
                data.put("data",SerializationUtils.toJsonString(marketableGoodsMap.entrySet().stream().
                            collect(Collectors.toMap(Map.Entry::getKey,entry->SerializationUtils.toJsonString(entry.getValue())))));
            }
            appCache.put("lasttopitem_01" + orderChannelId, data);
        }

        if ("A".equalsIgnoreCase(type)) {
            // Items are deserialized fresh from the stored string, so the supplier filtering in
            // showWindow never changes the cached data.
            List<JSONObject> itemList = SerializationUtils.fromJsonStringToList(data.get("data").toString(),
                    JSONObject.class);
            showWindow(itemList, ResManager.loadKDString("最近一个月订货量最多的商品","HomePlugin_0",
                    "occ-ocdma-formplugin",new Object[0]), supplierId, this.getSupplyRelationId());
        } else {
            Map<String, String> store = SerializationUtils.fromJsonString(data.get("data").toString(), Map.class);
            // Map keys come back as strings after the JSON round trip and are converted to Long so
            // they match the item type ids.
            updateItemTypeGoodsExhibition(itemTypeList,
                    store.entrySet().stream().collect(Collectors.toMap(x->Long.valueOf(x.getKey()),y->
                            SerializationUtils.fromJsonStringToList(y.getValue().toString(),JSONObject.class))),
                    orderChannelId, supplierId, this.getSupplyRelationId()
            );
        }
    }

    private void updateItemTypeGoodsExhibition(DynamicObjectCollection itemTypeList,
                                               Map<Long, List<JSONObject>> marketableGoodsMap, long orderChannelId, long supplierId, long supplyRelationId) {
        // Types are shown in ascending typelevel order, one window per type; a type with no entry
        // in the map gets a null item list.
        itemTypeList.sort(Comparator.comparingInt(itemType -> itemType.getInt("typelevel")));
        for (DynamicObject itemType : itemTypeList) {
            long itemTypeId = itemType.getLong("id");
            List<JSONObject> itemList = marketableGoodsMap.get(itemTypeId);
            showWindow(itemList, itemType.getString("itemtype"), supplierId, supplyRelationId);
        }
    }



    private boolean isMiniMallHome() {
        // Calls getParentView without a null check, so this page must be hosted in a parent view;
        // the result selects banner data and home page config.
        return "ocdma_mallhomeindex".equals(this.getView().getParentView().getEntityId());
    }

    private DynamicObject findFirstPageCfgData() {
        // 获取首页配置
        QFilter filters = new QFilter("number", "=", isMiniMallHome() ? "SY04" : "SY02");
        return BusinessDataServiceHelper.loadSingleFromCache("ocdbd_firstpageconfig",
                filters.toArray());
    }

    private DynamicObjectCollection getItemTypeList(DynamicObject portalCfg) {
        // Disabled types are removed from the configuration's entry collection, which is then read
        // again and returned.
        DynamicObjectCollection dynamicObjectCollection = portalCfg.getDynamicObjectCollection("usetypeentity");
        dynamicObjectCollection.removeIf(itemType ->  !itemType.getBoolean("typeusestatus"));
        return portalCfg.getDynamicObjectCollection("usetypeentity");
    }

    /**
     * 查询集团用户渠道
     *
     * @param customerEntity 授权明细
     * @return 集团用户渠道id，ocdbd_channel
     */
    private long getDefaultOrderCustomerId(ExtDynamicObject customerEntity) {
        // A null authorization entry shows a message asking the user to set a user channel, then
        // returns 0.
        if (customerEntity != null) {
            return customerEntity.getLong("channel");
        }
        this.getView().showMessage(ResManager.loadKDString("未设置用户渠道，请先设置用户渠道","HomePlugin_1",
                "occ-ocdma-formplugin",new Object[0] ));
        return 0;
    }

    /**
     * 查询货源商
     *
     * @param customerEntity 授权明细
     * @return 货源商id
     */
    private long getSupplierId(ExtDynamicObject customerEntity) {
        long supplierId = 0;
        if (customerEntity != null) {
            // The supplierid field holds an authorization record id; the supplier is that record's
            // sale channel under channel supply, otherwise its sale org, and stays 0 when the
            // entry or record is missing.
            long supplyRelationId = customerEntity.getLong("supplierid");
            QFilter qFilter = new QFilter("id", "=", supplyRelationId);
            DynamicObject queryOne =
                    QueryServiceHelper.queryOne("ocdbd_channel_authorize", "supplyrelation,saleorg,salechannel", qFilter.toArray());
            if (queryOne != null) {
                String supplyRelation = queryOne.getString("supplyrelation");
                if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
                    // 渠道供
                    supplierId = queryOne.getLong("salechannel");
                } else {
                    // 商家供
                    supplierId = queryOne.getLong("saleorg");
                }
            }
        }
        return supplierId;
    }

    /**
     * 获取当前用户选择的授权汇总id
     *
     * @return 授权汇总id
     */
    private long getSupplyRelationId() {
        // Casts the F7 primary key directly to long, so supplyrelationid must already be set.
        return (long) this.getF7PKValue("supplyrelationid");
    }

    /**
     * 获取当前用户选择的订货渠道id
     *
     * @return 订货渠道id
     */
    private long getOrderChannelId() {
        // These getters read through the supplyrelationid F7 value, which beforeBindData sets
        // before any loader runs.
        return this.getF7Value("supplyrelationid").getLong("orderchannel.id");
    }

    /**
     * 获取当前用户选择的销售组织id
     *
     * @return 销售组织id
     */
    private long getSaleOrgId() {
        return this.getF7Value("supplyrelationid").getLong("saleorg.id");
    }

    /**
     * 获取当前用户选择的销售渠道id
     *
     * @return 销售渠道id
     */
    private long getSaleChannelId() {
        return this.getF7Value("supplyrelationid").getLong("salechannel.id");
    }

    /**
     * 获取当前用户选择的供货关系
     *
     * @return 供货关系
     */
    private String getSupplyRelation() {
        return this.getF7Value("supplyrelationid").getString("supplyrelation");
    }

    public void clientCallBack(ClientCallBackEvent e) {
        // Answers the promotiongoods callback registered in beforeBindData.
        if ("promotiongoods".equals(e.getName()))
            this.getPromotionGoods();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            // Changing the sale date selector reloads all three sales periods, which are computed
            // from the current date.
            case "saledateselect": //销售日期变化
                  this.loadChannelSaleVolume();
                  break;
        }
        super.propertyChanged(e);
    }

    private long getChannelId() {

        // A channelId in the parent page cache takes precedence over the login channel; when
        // present it must parse as a long.
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();
        String cacheChannelId = parentPageCache.get("channelId");
        long channelId;
        if (cacheChannelId != null)
            channelId = Long.parseLong(cacheChannelId);
        else
            channelId = B2BUserHelper.getLoginChannelId();

        return channelId;
    }

}
