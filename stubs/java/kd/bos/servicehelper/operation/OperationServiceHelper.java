// Stand-in of the host platform's bill operations on the store: save, submit, unsubmit, audit, unaudit,
// delete with their status rules; an operation of another app's own saves what it is given.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class OperationServiceHelper {
    /** Operation key -> {status it needs, status it leaves}. */
    private static final Map<String, String[]> STATUS_RULES = Map.of(
            "submit", new String[] {"A", "B"}, "unsubmit", new String[] {"B", "A"},
            "audit", new String[] {"B", "C"}, "unaudit", new String[] {"C", "B"}, "delete", new String[] {"A", null});

    /**
     * The option is ignored in this stub, unlike the platform, which passes it to the operation it
     * runs.
     */
    public static OperationResult executeOperate(String opKey, String entityName, Object[] pks, OperateOption option) {
        List<DynamicObject> data = new ArrayList<>();
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityName);
            if (bill == null) {
                fail(result, "数据不存在：" + pk);
            } else {
                data.add(bill);
            }
        }
        return result.isSuccess() ? executeOperate(opKey, entityName, data.toArray(new DynamicObject[0]), option) : result;
    }

    public static OperationResult executeOperate(String opKey, String entityName, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        // Only the five keys in STATUS_RULES get a status check here, and any other key just saves
        // the bills. The platform instead runs the operation configured on the form under that
        // key, with its validators and plugins.
        String[] rule = STATUS_RULES.get(opKey);
        for (DynamicObject bill : data) {
            String status = bill.getString("billstatus") == null ? "A" : bill.getString("billstatus");
            if (rule != null && !rule[0].equals(status)) {
                fail(result, String.format("%s：单据状态为 %s，不能执行“%s”。", bill.get("billno"), status, opKey));
            }
        }
        if (!result.isSuccess()) {
            return result;
        }
        for (DynamicObject bill : data) {
            if ("delete".equals(opKey)) {
                Store.remove(entityName, bill.getPkValue());
            } else {
                if (rule != null) {
                    bill.set("billstatus", rule[1]);
                }
                save(entityName, bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    private static void save(String entityName, DynamicObject bill) {
        if (bill.get("billno") == null || "".equals(bill.get("billno"))) {
            bill.set("billno", CodeRuleServiceHelper.getNumber(entityName));
        }
        if (bill.get("billstatus") == null || "".equals(bill.get("billstatus"))) {
            bill.set("billstatus", "A");
        }
        giveEntryIds(bill);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    private static void giveEntryIds(DynamicObject obj) {
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (Store.toDecimal(row.getPkValue()).signum() == 0) {
                        row.set("id", Store.newId());
                    }
                    row.set("seq", seq++);
                    giveEntryIds(row);
                }
            }
        }
    }

    private static void fail(OperationResult result, String message) {
        ValidateResult validation = new ValidateResult();
        validation.getAllErrorInfo().add(new OperateErrorInfo(message, ErrorLevel.Error));
        result.getValidateResult().getValidateErrors().add(validation);
        result.setMessage(message);
    }
}
