/*
 * Fills a mobile delivery detail view from the ocbsoc_delivery_record bill whose id arrives as the
 * "billid" custom parameter, which DeliverySignMobList sends on row click. It copies header
 * fields, turns the status code into a display label, and creates one entry row per detail line.
 * While filling rows, it sums deliverqty into totalqty.
 */
package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.entity.Auxpty;
import kd.occ.ocepfp.core.service.auxpty.AuxptyHelper;

public class DeliveryDetailMobPlugin extends OcdmaFormMobPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		// The id arrives as a string; Long.parseLong throws on non-numeric text. When the
		// parameter is blank, nothing is loaded and totalqty is not set.
		String billIdStr = (String) (this.getView().getFormShowParameter().getCustomParam("billid"));
		if (StringUtils.isNotNull(billIdStr)) {
			DynamicObject delivery = BusinessDataServiceHelper.loadSingle(Long.parseLong(billIdStr),
					"ocbsoc_delivery_record");
			this.getModel().setValue("billno", delivery.get("billno"));
			this.getModel().setValue("deliverdate", delivery.get("deliverdate"));
			this.getModel().setValue("owner", delivery.get("owner"));
			String billStatus = getBillStatus4View(delivery.get("billstatus"));
			MobileControlUtils.LabelSetValue(this.getControl("billstatus"), billStatus);
			
			BigDecimal totalQty = BigDecimal.ZERO;
			DynamicObjectCollection entryList = delivery.getDynamicObjectCollection("deliverydetail");
			if (entryList != null && (!entryList.isEmpty())) {
				// The returned indexes follow entryList order, so rowIndexes[i] is the form row
				// for entryList element i.
				int[] rowIndexes = this.getModel().batchCreateNewEntryRow("deliverydetail", entryList.size());
				for (int i = 0; i < entryList.size(); i++) {
					DynamicObject entry = entryList.get(i);
					int rowIndex = rowIndexes[i];
					
					this.setValue("item", entry.get("item"), rowIndex);
					this.setValue("unit", entry.get("unit"), rowIndex);
					this.setValue("deliverqty", entry.get("deliverqty"), rowIndex);
					
					// An auxpty id of zero means the line has no auxiliary property, and "-" is
					// shown instead of a name.
					long auxptyId = entry.getLong("auxpty_id");
					String auxpty = "-";
					if (auxptyId != 0L) {
						Auxpty auxptyInfo = AuxptyHelper.getAuxptyName(auxptyId);
						auxpty = auxptyInfo.getAuxptyName();
					}
					this.setValue("auxpty_value", auxpty, rowIndex);
					// For example, lines with 2.50 and 1.50 sum to 4.00, which the strip and
					// plain-string step below displays as "4".
					totalQty = totalQty.add(entry.getBigDecimal("deliverqty"));
					
					//商品图片
					DynamicObject itemDynObj = this.getEntryF7Value("deliverydetail", "item", rowIndex);
					if (itemDynObj != null) {
						
						this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex);
						
					}
				}
				
			}
			//总数
			this.getModel().setValue("totalqty", totalQty.stripTrailingZeros().toPlainString());
			
		}
		super.afterCreateNewData(e);
	}

	/**
	 * A null status gives "异常单据", codes A to D give their labels, and any other code gives an
	 * empty string.
	 */
	private String getBillStatus4View(final Object v) {
		String billStatus = "";
		if (v == null) {
			return "异常单据";
		}
        switch (v.toString()) {
            case "A":
                billStatus = "待发货";
                break;
            case "B":
                billStatus = "待签收";
                break;
            case "C":
                billStatus = "已签收";
                break;
            case "D":
                billStatus = "部分签收";
                break;
            default:
                break;
        }
		return billStatus;
	}
}
