// Stand-in of the host platform's DynamicObject: a schemaless property bag with an entity name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** A plain key first; then "ref.prop" through a reference, and "ref_id" for the pk under "ref" (0 when empty). */
    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        int dot = prop.indexOf('.');
        if (dot > 0) {
            Object head = get(prop.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(prop.substring(dot + 1)) : null;
        }
        String ref = prop.endsWith("_id") ? prop.substring(0, prop.length() - 3) : null;
        if (ref != null && values.containsKey(ref)) {
            return values.get(ref) instanceof DynamicObject ? ((DynamicObject) values.get(ref)).getPkValue() : Long.valueOf(0L);
        }
        // A property that was never set gives null in this stub, unlike the platform, which throws
        // because its type does not define that property.
        return null;
    }

    /** Setting "ref_id" drops the loaded object under "ref" until the reference is loaded again; setting "ref" drops "ref_id". */
    public void set(String prop, Object value) {
        String ref = prop.endsWith("_id") ? prop.substring(0, prop.length() - 3) : null;
        if (ref != null && values.get(ref) instanceof DynamicObject) {
            values.put(ref, null);
        } else if (ref == null) {
            values.remove(prop + "_id");
        }
        // This stub stores any name it is given, while the platform throws for a property its type
        // does not define.
        values.put(prop, type.convert(prop, value));
    }

    public boolean containsProperty(String prop) {
        return values.containsKey(prop);
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public long getLong(String prop) {
        return Store.toDecimal(get(prop)).longValue();
    }

    public int getInt(String prop) {
        return Store.toDecimal(get(prop)).intValue();
    }

    public BigDecimal getBigDecimal(String prop) {
        return Store.toDecimal(get(prop));
    }

    public String getString(String prop) {
        Object v = get(prop);
        return v == null ? null : Store.format(v);
    }

    public boolean getBoolean(String prop) {
        return Store.toBoolean(get(prop));
    }

    public Date getDate(String prop) {
        return Store.toDate(get(prop));
    }

    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = values.get(prop);
        // For any name, this stub creates an empty entry and keeps it, while the platform throws
        // for a name that is not an entry of the type.
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(type.entryType(prop));
            values.put(prop, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** A copy of this object and its entry rows; references stay shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((k, v) -> copy.values.put(k, v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).copy() : v));
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
