/*
 * Builds query filters for basedata selection (F7) events and adds them. The list overload passes
 * each item through the single-filter overload, so nulls are skipped both for the whole list and
 * for each item.
 */
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * F7 过滤工具
 */
public class F7Utils {

    public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        if (filter != null) {
            e.addCustomQFilter(filter);
        }
    }

    public static void addF7Filter(BeforeF7SelectEvent e, List<QFilter> filters) {
        if (filters != null) {
            filters.forEach(filter -> addF7Filter(e, filter));
        }
    }

    /** 可用的数据：已审核且已启用 */
    public static QFilter getCommonStatusFilter() {
        // Status C means audited and enable 1 means enabled, the same codes as StatusEnum and
        // EnableStatusEnum.
        return new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
    }

    /** 恒假的过滤，不匹配任何数据 */
    public static QFilter getEveFalseFilter() {
        return new QFilter("1", "!=", 1);
    }
}
