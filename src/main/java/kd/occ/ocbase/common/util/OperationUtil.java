/*
 * Runs an operation by key on one saved bill, taking the entity name from the bill's type and
 * passing its primary key with default options.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 操作工具
 */
public class OperationUtil {

    /** 在单据自身的实体上执行操作 */
    public static OperationResult invokeOperation(DynamicObject bill, String opKey) {
        return OperationServiceHelper.executeOperate(opKey, bill.getDataEntityType().getName(),
                new Object[] {bill.getPkValue()}, CommonUtils.getOperateOption());
    }
}
