// Stand-in of the host platform's business data service: whole objects (copies of the store's rows).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject row = Store.find(entityName, pk);
        return row == null ? null : row.copy();
    }

    /**
     * This stub ignores selectProperties and copies the whole stored row; the platform loads only
     * the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * This stub keeps no cache and reads the store on each call, unlike the platform's method,
     * which serves from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = loadSingle(pk, type.getName());
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.rows(entityName).stream().filter(row -> QFilter.testAll(filters, row, null))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    /** Fills each reference set by id only ("x_id") with its stored row, through entries too. */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
        for (Object obj : objs) {
            DynamicObject data = (DynamicObject) obj;
            for (Map.Entry<String, Object> e : new ArrayList<>(data.values().entrySet())) {
                String ref = e.getKey().endsWith("_id") ? e.getKey().substring(0, e.getKey().length() - 3) : null;
                if (ref != null && data.get(ref) == null && e.getValue() != null && FormMeta.refEntity(ref) != null) {
                    data.set(ref, loadSingle(e.getValue(), FormMeta.refEntity(ref)));
                } else if (e.getValue() instanceof DynamicObjectCollection) {
                    loadRefence(((DynamicObjectCollection) e.getValue()).toArray(), type);
                }
            }
        }
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }
}
