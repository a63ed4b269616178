/*
 * Copies extension field values between a mobile form and a bill, using the field mapping stored
 * in ocbase_mobextcol for a mobile form and bill entity pair. getExtColsMap builds that mapping.
 * Each copy method queries it again and moves values in one direction, checking that properties
 * exist before copying.
 */
package kd.occ.ocbase.business.mobextends;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 移动端扩展字段：移动表单字段与单据字段的对照（ocbase_mobextcol）
 */
public class MobExtendHelper {

    /** 移动表单字段 -> 单据字段 */
    public static Map<String, String> getExtColsMap(String mobFormId, String billEntity) {
        // A LinkedHashMap keeps query order, so values are copied in that order.
        Map<String, String> cols = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ocbase_mobextcol", "mobfield,billfield", new QFilter[] {
                new QFilter("mobformid", "=", mobFormId), new QFilter("billentity", "=", billEntity)})) {
            // If two rows share a mobile field, the later bill field overwrites the earlier one.
            cols.put(row.getString("mobfield"), row.getString("billfield"));
        }
        return cols;
    }

    /** 单据表头的扩展字段值写到移动表单 */
    public static void loadMobExtend(IDataModel pageModel, String mobFormId, DynamicObject bill, String billEntity) {
        getExtColsMap(mobFormId, billEntity).forEach((mobField, billField) -> {
            // Both sides are checked, so a property missing on either side is skipped rather than
            // read or set.
            if (pageModel.getDataEntity().containsProperty(mobField) && bill.containsProperty(billField)) {
                pageModel.setValue(mobField, bill.get(billField));
            }
        });
    }

    /** 移动表单（表头或分录行）的扩展字段值写到单据 */
    public static void setMobExtToOrmExt(DynamicObject pageObj, DynamicObject ormObj, String mobFormId, String billEntity) {
        getExtColsMap(mobFormId, billEntity).forEach((mobField, billField) -> {
            // Only the source field is checked before writing, so billField must exist on ormObj.
            if (pageObj.containsProperty(mobField)) {
                ormObj.set(billField, pageObj.get(mobField));
            }
        });
    }

    /** 单据（表头或分录行）的扩展字段值写到移动表单 */
    public static void setOrmExtToMobExt(DynamicObject pageObj, DynamicObject ormObj, String mobFormId, String billEntity) {
        getExtColsMap(mobFormId, billEntity).forEach((mobField, billField) -> {
            if (pageObj.containsProperty(mobField) && ormObj.containsProperty(billField)) {
                pageObj.set(mobField, ormObj.get(billField));
            }
        });
    }
}
