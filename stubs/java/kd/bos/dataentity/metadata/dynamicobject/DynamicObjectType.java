// Stand-in of the host platform's DynamicObjectType: the entity name and, for a form's data, how its
// properties convert a value set into them.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final BiFunction<String, Object, Object> converter;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, BiFunction<String, Object, Object> converter) {
        this.name = name;
        this.converter = converter;
    }

    /** The type of the rows of one of its entries, converting as this type does. */
    public DynamicObjectType entryType(String entry) {
        return new DynamicObjectType(entry, converter);
    }

    public Object convert(String prop, Object value) {
        return converter == null ? value : converter.apply(prop, value);
    }

    @Override
    public String getName() {
        return name;
    }
}
