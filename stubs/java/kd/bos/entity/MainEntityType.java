// Stand-in of the host platform's main entity type: a named DynamicObjectType.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public MainEntityType(String name, java.util.function.BiFunction<String, Object, Object> converter) {
        super(name, converter);
    }
}
