/*
 * Drives a sales volume analysis form where the user picks channels and a date span, then presses
 * the query button to fill the itemlist entry. Only one channel source is used: every authorized
 * channel, one subordinate channel with all its descendants, or a multi-select channel list.
 * propertyChanged keeps these three channel fields mutually exclusive, and both channel pickers
 * only offer authorized channels. The query reads sales volume entries with billstatus C in the
 * chosen bizdate range and sums quantity and amount per item or per channel. The sums are written
 * as rows sorted by amount from high to low, and totals are carried only on the last row.
 */
package kd.occ.ocdma.formplugin.salesvolume;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * 销量分析表单插件
 *
 */
public class SaleVolumeAnalysisRpt extends OcbaseFormMobPlugin implements BeforeF7SelectListener {
	
	private static final String OP_ITEMSEARCH = "itemsearch";
	private static final String KEY_CHANNEL = "channel";
	private static final String KEY_UNDERCHANNEL = "underchannel";
	private static final String KEY_ISALLCHANNEL = "isallchannel";
	private static final String BTNCLOSE = "btnclose"; 
	private static final String SUMMODE = "summode";
	
	/**
	 * 注册监听
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnquery");
		// Both channel pickers are routed to beforeF7Select below, which narrows them to
		// authorized channels.
		addF7Listener(this, KEY_CHANNEL, KEY_UNDERCHANNEL);
	}
	
	/**
	 * 页面创建触发
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//判断上一页面是B端还是S端
		String formid = getView().getParentView().getFormShowParameter().getFormId();
		// Opened from either of these two parent forms, the report starts with the all-channels
		// switch on.
		if("ocsaa_home".equals(formid) || "ocsaa_business".equals(formid)) {
			getModel().setValue(KEY_ISALLCHANNEL, true);
		}
		//设置销售渠道默认当前登录用户的销售渠道
		long channelId = this.getChannelId();
		
		// channel is a multi-select field, so the single default id is wrapped in an array.
		this.setValue(KEY_CHANNEL, new Long[] {channelId});
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		switch (key) {
		// Both pickers list only the channels returned as authorized for the current user, the
		// same set setItemList uses when the all-channels switch is on.
		case KEY_CHANNEL:
		case KEY_UNDERCHANNEL:
            List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
            QFilter qFilter = new QFilter("id", "in", channelIdList);
            F7Utils.addF7Filter(e, qFilter);
			break;
		default:
			break;
		}
	}

	/**
     * 渠道字段改变时清空互斥的渠道条件
     *
     * @param e
     */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		switch(key) {
		// Setting channels clears the subordinate channel, while a null new value leaves it alone.
		case KEY_CHANNEL:
			Object channel = e.getChangeSet()[0].getNewValue();
			if(channel != null) {
				// Changes made between beginInit and endInit don't raise change events, so
				// clearing the other field doesn't re-enter this handler; updateView then shows
				// the cleared value.
				getModel().beginInit();
				this.setValue(KEY_UNDERCHANNEL, null);
				getModel().endInit();
				getView().updateView(KEY_UNDERCHANNEL);
			}
			break;
		// Picking a subordinate channel also turns the all-channels switch off, because
		// setItemList gives that switch precedence over the subordinate channel.
		case KEY_UNDERCHANNEL:
			Object underchannel = e.getChangeSet()[0].getNewValue();
			if(underchannel != null) {
				getModel().beginInit();
				this.setValue(KEY_CHANNEL, null);
				this.setValue(KEY_ISALLCHANNEL, false);
				getModel().endInit();
				getView().updateView(KEY_CHANNEL);
				getView().updateView(KEY_ISALLCHANNEL);
			}
			break;
		// Only switching on clears the subordinate channel; switching off changes nothing.
		case KEY_ISALLCHANNEL:
			Boolean isallchannel = (Boolean)e.getChangeSet()[0].getNewValue();
			if(isallchannel) {
				getModel().beginInit();
				this.setValue(KEY_UNDERCHANNEL, null);
				getModel().endInit();
				getView().updateView(KEY_UNDERCHANNEL);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String button = control.getKey();
		 switch (button) {
         case "btnquery":
             this.setItemList();
             break;
		    default:
                break;
        }
	}
	
	/**
	 * 设置产品表格数据集合
	 */
	private void setItemList() {
		
		// Channel sources are tried in order: the all-channels switch, then the subordinate
		// channel, then the channel list; if none yields ids, the entry stays empty.
		List<Long> channelIdList = null;
		//销售渠道
		Object channels = this.getModel().getValue(KEY_CHANNEL);
		//下级销售渠道
		Object ounderchannel = this.getModel().getValue(KEY_UNDERCHANNEL);
		boolean isallchannel = (boolean)getModel().getValue(KEY_ISALLCHANNEL);
		if(isallchannel) {
			channelIdList = CUserHelper.getAuthorizedChannelIdList();
		}
		else if(!ObjectUtils.isEmpty(ounderchannel)) {
			DynamicObject underchannel = (DynamicObject)ounderchannel;
			// 获取该下级销售渠道下其所有子孙渠道
			QFilter filter = new QFilter("longid", "like", underchannel.getString("longid") + ".%");
			List<Object> underchannelIdList = QueryServiceHelper.queryPrimaryKeys("ocdbd_channel", filter.toArray(), null,
					-1);
			channelIdList = underchannelIdList.stream().map(r -> (Long)r).collect(Collectors.toList());
		}else if(channels instanceof MulBasedataDynamicObjectCollection) {
			MulBasedataDynamicObjectCollection mulChannels = (MulBasedataDynamicObjectCollection) channels;
			// Each multi-select row holds the referenced channel under fbasedataid, and that
			// object's primary key is the channel id.
			channelIdList = mulChannels.stream()
					.map(k -> (Long) ((DynamicObject) k.get("fbasedataid")).getPkValue()).collect(Collectors.toList());
		}
		
		IDataModel model = this.getModel();
		// The entry is cleared before the empty checks, so a query with no channels or no matching
		// records shows an empty table rather than old rows.
		model.deleteEntryData("itemlist");
	
		
		if(channelIdList == null || channelIdList.size() == 0) {
			return;
		}
		
		QFilter filter = new QFilter("channel", "in", channelIdList);
		// Only sales volume bills with billstatus C count, and setDateFilter then limits them
		// further by bizdate.
		filter.and("billstatus", "=","C");
		this.setDateFilter(filter);
		
		String selectFields = String.join(",", "channel","currency",
				"entryentity.material","entryentity.item","entryentity.unit",
				"entryentity.qty","entryentity.amount");
		// Each returned row is one bill entry, flattened together with its header channel and
		// currency.
		DynamicObjectCollection saleVolumes = QueryServiceHelper.query("occbo_salevolume", selectFields, filter.toArray());
		if(CollectionUtils.isEmpty(saleVolumes)) {
			return;
		}
		
		int rowSize = saleVolumes.size();
		List<DynamicObject> groupKeyResults = new ArrayList<>(rowSize);
		Map<String,DynamicObject> groupKeyResultMap = new HashMap<>(rowSize);
		
		// summode B groups by channel; any other value, including an unset field that
		// String.valueOf turns into "null", groups by item.
		String summode = String.valueOf(this.getModel().getValue(SUMMODE));
		String groupField = "entryentity.item";
		if(StringUtils.equals(summode, "B")) {
			groupField = "channel";
		}
		
		//统计
		for(DynamicObject saleVolume:saleVolumes) {
			
			// The first row seen for a key becomes that group's result, and later rows are summed
			// into it in place. Channel, currency, material, item and unit on a result therefore
			// all come from that first row. Example: two entries for item 7 with qty 2 and 3 and
			// amount 10 and 15 become one row with qty 5 and amount 25.
			String groupKey = saleVolume.getString(groupField);
			DynamicObject mapSaleVolume = groupKeyResultMap.get(groupKey);
			if(mapSaleVolume == null) {
				groupKeyResults.add(saleVolume);
				groupKeyResultMap.put(groupKey, saleVolume);
			}else {
				BigDecimal sumQty = mapSaleVolume.getBigDecimal("entryentity.qty").add(saleVolume.getBigDecimal("entryentity.qty"));
				BigDecimal sumAmount = mapSaleVolume.getBigDecimal("entryentity.amount").add(saleVolume.getBigDecimal("entryentity.amount"));
				mapSaleVolume.set("entryentity.qty", sumQty);
				mapSaleVolume.set("entryentity.amount", sumAmount);
			}
		}
		
		//总和
		BigDecimal sumqty = BigDecimal.ZERO;
		BigDecimal sumamount = BigDecimal.ZERO;
		int rowcount = groupKeyResults.size();
		
		//按金额倒序并放入分录行
		groupKeyResults.sort(Comparator.comparing(r -> DynamicObjectUtils.getBigDecimal((DynamicObject) r, "entryentity.amount")).reversed());
		
		// The returned row indexes serve both as positions in the sorted list and, plus one, as
		// rowseq, which relies on the entry having been emptied above.
		int[] indexes = model.batchCreateNewEntryRow("itemlist", rowcount);
		for (int index : indexes) {
			DynamicObject groupKeyResult = groupKeyResults.get(index);
			long channelid = groupKeyResult.getLong("channel");
			long currencyid = groupKeyResult.getLong("currency");
			long itemid = groupKeyResult.getLong("entryentity.item");
			long materialid = groupKeyResult.getLong("entryentity.material");
			long unitid = groupKeyResult.getLong("entryentity.unit");
			BigDecimal qty = groupKeyResult.getBigDecimal("entryentity.qty");
			BigDecimal amount = groupKeyResult.getBigDecimal("entryentity.amount");
			// Totals accumulate over all groups and are written only on the last row, together
			// with islastrow true; every other row gets islastrow false.
			sumqty = sumqty.add(qty);
			sumamount = sumamount.add(amount);
			model.setValue("rowseq", index + 1, index);
			model.setValue("channelid", channelid, index);
			model.setValue("itemid", itemid, index);
			model.setValue("materialid", materialid, index);
			model.setValue("qty", qty, index);
			model.setValue("amount", amount, index);
			model.setValue("unitid", unitid, index);
			model.setValue("currencyid", currencyid, index);
			
			if (index == rowcount - 1) {
				model.setValue("islastrow", true, index);
				model.setValue("sumqty", sumqty, index);
				model.setValue("sumamount", sumamount, index);
            } else {
            	model.setValue("islastrow", false, index);
            }
			
		}

	}
	
	/**
	 * 创建过滤器
	 * 
	 * @param filter
	 */
	private void setDateFilter(QFilter filter) {
		// Appends a bizdate range chosen by bizdatespan to the given filter. An empty span is
		// treated as F, today, and any unknown code also falls to today.
		Object bizdateSpan = this.getValue("bizdatespan");
		String selectDate = "F";
		if(!CommonUtils.isNull(bizdateSpan)) {
			selectDate = bizdateSpan.toString();
		}

		Date startDate =(Date)this.getValue("startdate");
		Date endDate = (Date)this.getValue("enddate");
		// H is a custom range from the start of startdate's day to the end of enddate's day. If
		// either date is missing, the added 1 != 1 condition never holds, so the query returns no
		// rows.
		if(StringUtils.equals(selectDate, "H")) {
			if(startDate != null && endDate != null) {
				filter.and("bizdate", ">=",DateUtil.getDayFirst(startDate));
				filter.and("bizdate", "<=",DateUtil.getDayLast(endDate));
			}
			else {
				filter.and("1", "!=", 1);
			}
			return;
		}
		switch (selectDate) {
		// A starts six days before today, so it covers seven days including today, and has no
		// upper bound; B starts on the first day of the current month; C starts 90 days back.
		case "A":
			filter.and("bizdate", ">=",DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(6))));
			break;
		case "B":
			filter.and("bizdate", ">=",DateUtil.getDayFirst(DateUtil.getFirstDayOfMonth()));
			break;
		case "C":
			filter.and("bizdate", ">=",DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(90))));
			break;
		// D, E and G each cover a single day: the day before yesterday, yesterday and tomorrow
		// respectively.
		case "D":
			filter.and("bizdate", ">=",DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(2))));
			filter.and("bizdate", "<",DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().minusDays(2))));
			break;
		case "E":
			filter.and("bizdate", ">=",DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(1))));
			filter.and("bizdate", "<",DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().minusDays(1))));
			break;
		case "G":
			filter.and("bizdate", ">=",DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().plusDays(1))));
			filter.and("bizdate", "<",DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().plusDays(1))));
			break;
		case "H":
			filter.and("bizdate", ">=",DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().plusDays(1))));
			filter.and("bizdate", "<",DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().plusDays(1))));
			break;
		case "F": // 今天
		default:
			filter.and("bizdate", ">=", DateUtil.getDayFirst(DateUtil.getNowDate()));
			filter.and("bizdate", "<", DateUtil.getDayLast(DateUtil.getNowDate()));
			break;
		}
	}
	
	/**
	 * Returns the channel id cached as text under channelId on the parent page, or else the
	 * logged-in user's channel; a non-numeric cached value makes Long.parseLong throw
	 * NumberFormatException.
	 */
	private long getChannelId() {
		IPageCache parentPageCache = this.getView().getParentView().getPageCache();
		String cacheChannelId = parentPageCache.get("channelId");
		
		long channelId;
		if (cacheChannelId != null) {
			channelId = Long.parseLong(cacheChannelId);
		} else {
			channelId = B2BUserHelper.getLoginChannelId();
		}
		return channelId;
	}

}
