// Stand-in of the host platform's DynamicObjectCollection: the rows of an entry, or a query's rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("entry"));
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** A new row with its seq, added at the end. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection copy = this instanceof MulBasedataDynamicObjectCollection
                ? new MulBasedataDynamicObjectCollection(type) : new DynamicObjectCollection(type);
        forEach(row -> copy.add(row.copy()));
        return copy;
    }
}
