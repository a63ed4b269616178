/*
 * Loads one auxiliary property value record by id and wraps its name field in an Auxpty.
 */
package kd.occ.ocepfp.core.service.auxpty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.common.entity.Auxpty;

/**
 * 辅助属性
 */
public class AuxptyHelper {

    /** 辅助属性值的显示名，如 "color:red;size:L"；不存在时为空串 */
    public static Auxpty getAuxptyName(long auxptyId) {
        DynamicObject auxpty = BusinessDataServiceHelper.loadSingle(auxptyId, "ocdbd_auxptyvalue");
        // Each call reads storage again; nothing is cached between calls.
        return new Auxpty(DynamicObjectUtils.getString(auxpty, "name"));
    }
}
