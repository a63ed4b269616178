/*
 * Wraps a DynamicObject and reads long properties from it through DynamicObjectUtils.getLong; the
 * wrapped entity is fixed at construction.
 */
package kd.occ.ocepfp.common.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 扩展的数据对象
 */
public class ExtDynamicObject {
    private final DynamicObject dataEntity;

    public ExtDynamicObject(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public long getLong(String prop) {
        return DynamicObjectUtils.getLong(dataEntity, prop);
    }
}
