/*
 * Reports system parameters. The mall switch is fixed to false, and the item status control
 * setting is read from the ocdma_sysparam record loaded with no filter.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 系统参数
 */
public class SysParamsUtil {

    /**
     * 商城服务是否已开通。开通由服务商按租户进行，这里没有可开通的服务，所以总是未开通。
     */
    public static boolean isEnableMall() {
        return false;
    }

    /** 商品状态控制参数，未设置时为空串；包含 "1" 时只可订购可销售状态的商品 */
    public static String getItemStatusControl() {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("ocdma_sysparam", "itemstatuscontrol", new QFilter[0]);
        return param == null ? "" : CommonUtils.convertObjectToString(param.get("itemstatuscontrol"));
    }
}
