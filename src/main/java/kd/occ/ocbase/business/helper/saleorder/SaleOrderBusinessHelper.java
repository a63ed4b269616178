/*
 * Reads the region reference from a department loaded as a bos_org record and returns the region's
 * id.
 */
package kd.occ.ocbase.business.helper.saleorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 销售订单业务
 */
public class SaleOrderBusinessHelper {

    /** 部门所属的销售区域，没有时为 0 */
    public static long getRegionidByDepartment(long departmentId) {
        DynamicObject department = BusinessDataServiceHelper.loadSingle(departmentId, "bos_org");
        // A region held as a referenced object is reduced to its primary key.
        return DynamicObjectUtils.getLong(department, "region");
    }
}
