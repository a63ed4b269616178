// Stand-in of the host platform's query service: flat rows out of the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /**
     * One row per store row that passes, or per entry row where a select item goes into an entry; keys
     * are the select items or their alias, and a reference selected without a sub-path gives its id.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            items.add(new String[] {parts[0].trim(), parts[parts.length - 1].trim()});
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject row : Store.rows(entityName)) {
            Set<String> entries = new LinkedHashSet<>();
            for (String[] item : items) {
                entryPaths(row, item[0].split("\\."), 0, "", entries);
            }
            for (Map<String, DynamicObject> context : contexts(row, entries)) {
                if (QFilter.testAll(filters, row, context)) {
                    found.add(new Object[] {row, context});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<Object[]> next = Comparator.comparing(f -> first(f, words[0]), Store::compare);
                next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            found.sort(order);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName));
        for (Object[] f : found) {
            DynamicObject flat = new DynamicObject(new DynamicObjectType(entityName));
            for (String[] item : items) {
                Object v = first(f, item[0]);
                flat.set(item[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            result.add(flat);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object first(Object[] found, String path) {
        List<Object> values = Store.values((DynamicObject) found[0], path, (Map<String, DynamicObject>) found[1]);
        return values.isEmpty() ? null : values.get(0);
    }

    private static void entryPaths(Object obj, String[] segs, int i, String prefix, Set<String> out) {
        if (!(obj instanceof DynamicObject) || i >= segs.length - 1) {
            return;
        }
        Object v = ((DynamicObject) obj).get(segs[i]);
        String path = prefix + segs[i];
        if (v instanceof DynamicObjectCollection) {
            out.add(path);
            for (DynamicObject row : (DynamicObjectCollection) v) {
                entryPaths(row, segs, i + 1, path + ".", out);
            }
        } else {
            entryPaths(v, segs, i + 1, path + ".", out);
        }
    }

    /** Every combination of one row per entry path (outer entries first); an empty entry gives one empty row. */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject row, Set<String> entries) {
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        contexts.add(new HashMap<>());
        List<String> ordered = new ArrayList<>(entries);
        ordered.sort(Comparator.comparingInt(String::length));
        for (String entry : ordered) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> context : contexts) {
                List<Object> rows = Store.values(row, entry, context);
                if (rows.size() == 1 && rows.get(0) instanceof DynamicObjectCollection) {
                    rows = new ArrayList<>((DynamicObjectCollection) rows.get(0));
                }
                rows.removeIf(r -> !(r instanceof DynamicObject));
                if (rows.isEmpty()) {
                    rows.add(null);
                }
                for (Object r : rows) {
                    Map<String, DynamicObject> bound = new HashMap<>(context);
                    bound.put(entry, (DynamicObject) r);
                    next.add(bound);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return Store.rows(entityName).stream().anyMatch(row -> QFilter.testAll(filters, row, null));
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.find(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entityName, "id", filters, orderBy)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(row.get("id"));
        }
        return ids;
    }
}
