/*
 * Thin wrappers that refresh a bill list with new filters and set a label's text.
 */
package kd.occ.ocbase.common.util;

import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * 移动端控件工具
 */
public class MobileControlUtils {

    /** 以这些过滤条件替换列表的过滤并刷新 */
    public static void BillListRefresh(BillList billList, QFilter[] filters) {
        // The filters are set before refresh so that the reload uses them.
        billList.setFilterParameter(filters);
        billList.refresh();
    }

    public static void LabelSetValue(Label label, String value) {
        label.setText(value);
    }
}
