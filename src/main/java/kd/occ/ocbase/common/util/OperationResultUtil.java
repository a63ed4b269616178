/*
 * Collects operation error messages and then validation error messages into one comma-joined
 * string.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;

/**
 * 操作结果工具
 */
public class OperationResultUtil {

    /** 操作错误与校验错误的信息，以逗号连接；都没有时为结果信息 */
    public static String getErrorInfoMsg(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            messages.add(error.getMessage());
        }
        for (ValidateResult validation : result.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo error : validation.getAllErrorInfo()) {
                messages.add(error.getMessage());
            }
        }
        // With no errors, the general result message is returned, or an empty string when that
        // message is null; errors "a" and "b" give "a,b".
        return messages.isEmpty() ? CommonUtils.convertObjectToString(result.getMessage()) : String.join(",", messages);
    }
}
