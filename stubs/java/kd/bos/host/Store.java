// Stand-in of the host platform's database: entity key -> rows, in memory, filled from JSON data files.
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Pattern REF = Pattern.compile("[a-z][a-z0-9_]*#\\d+");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static final Pattern TODAY = Pattern.compile("today([+-]\\d+)?");
    /** New ids follow the largest id below this; the host's preset rows keep their large fixed ids. */
    private static final long SMALL_IDS = 1_000_000_000L;
    private static long lastId;

    private Store() {
    }

    public static void clear() {
        kd.bos.entity.cache.AppCache.clear();
        kd.bos.mutex.DataMutex.clear();
        TABLES.clear();
        lastId = 0;
    }

    public static List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static java.util.Set<String> entities() {
        return new java.util.HashSet<>(TABLES.keySet());
    }

    /**
     * find hands back the stored row itself, not a copy, so setting a value on what it returns
     * changes the table at once without put, whereas a row read from a real database is a separate
     * object until it is saved.
     */
    public static DynamicObject find(String entity, Object pk) {
        for (DynamicObject row : rows(entity)) {
            if (equal(row.getPkValue(), pk)) {
                return row;
            }
        }
        return null;
    }

    public static long newId() {
        return ++lastId;
    }

    /** Writes a copy of the object over the stored row with its id, or adds it. */
    public static void put(DynamicObject obj) {
        // Unlike a database lookup by primary key, find, put and remove scan every row of the
        // entity in order, with no index on the id, so each call costs time in proportion to the
        // table's size.
        List<DynamicObject> rows = rows(obj.getDataEntityType().getName());
        DynamicObject copy = obj.copy();
        for (int i = 0; i < rows.size(); i++) {
            if (equal(rows.get(i).getPkValue(), obj.getPkValue())) {
                rows.set(i, copy);
                return;
            }
        }
        rows.add(copy);
    }

    public static void remove(String entity, Object pk) {
        rows(entity).removeIf(row -> equal(row.getPkValue(), pk));
    }

    /** Loads a data file: a key per entity, an array of rows each; "today", "today-1" are dates relative to today. */
    public static void load(Path file) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
        List<DynamicObject> loaded = new ArrayList<>();
        for (Map.Entry<String, Object> table : data.entrySet()) {
            if (table.getKey().startsWith("_")) {
                continue;
            }
            for (Object row : (JSONArray) table.getValue()) {
                DynamicObject obj = toObject((JSONObject) row, table.getKey());
                remove(table.getKey(), obj.getPkValue());
                rows(table.getKey()).add(obj);
                loaded.add(obj);
            }
        }
        for (DynamicObject obj : loaded) {
            giveIds(obj);
        }
        for (DynamicObject obj : loaded) {
            resolve(obj);
        }
    }

    /** An object from its JSON form (as data files and serialized objects hold it), references resolved. */
    public static DynamicObject fromJson(JSONObject json, String type) {
        DynamicObject obj = toObject(json, type);
        resolve(obj);
        return obj;
    }

    /** The JSON form of an object: a stored reference as "entity#id", entry rows as arrays, dates as text. */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        obj.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) v).forEach(row -> rows.add(toJson(row)));
                json.put(k, rows);
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                json.put(k, find(ref.getDataEntityType().getName(), ref.getPkValue()) != null ? ref.toString() : toJson(ref));
            } else {
                json.put(k, v instanceof Date ? format(v) : v);
            }
        });
        return json;
    }

    private static DynamicObject toObject(JSONObject json, String type) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(type));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), toValue(e.getValue(), e.getKey()));
        }
        if (json.get("id") instanceof Number && json.getLongValue("id") < SMALL_IDS) {
            lastId = Math.max(lastId, json.getLongValue("id"));
        }
        return obj;
    }

    /** A data file's value as the store holds it (also a push rule's constant). */
    public static Object toValue(Object v, String key) {
        if (v instanceof JSONObject) {
            return toObject((JSONObject) v, key);
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key));
            for (Object row : (JSONArray) v) {
                DynamicObject obj = toObject((JSONObject) row, key);
                if (!obj.containsProperty("seq")) {
                    obj.set("seq", rows.size() + 1);
                }
                rows.add(obj);
            }
            return rows;
        }
        if (v instanceof String && (DATE.matcher((String) v).matches() || TODAY.matcher((String) v).matches())) {
            return toDate(v);
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return ((Number) v).longValue();
        }
        return v;
    }

    private static void giveIds(DynamicObject obj) {
        if (!obj.containsProperty("id")) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::giveIds);
            }
        }
    }

    private static void resolve(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof String && REF.matcher((String) v).matches()) {
                String[] ref = ((String) v).split("#");
                DynamicObject target = find(ref[0], Long.valueOf(ref[1]));
                if (target == null) {
                    System.err.println("data: no row " + v);
                }
                e.setValue(target);
            } else if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::resolve);
            } else if (v instanceof DynamicObject) {
                resolve((DynamicObject) v);
            }
        }
    }

    /**
     * The values at a dotted path: through references, and through every row of an entry, unless the
     * context binds that entry path to one row.
     */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> context) {
        List<Object> current = new ArrayList<>();
        current.add(row);
        String[] segs = path.split("\\.");
        int start = 0;
        for (int i = segs.length - 1; i > 0 && context != null; i--) {
            String prefix = String.join(".", java.util.Arrays.copyOf(segs, i));
            if (context.containsKey(prefix)) {
                current.set(0, context.get(prefix));
                start = i;
                break;
            }
        }
        for (int i = start; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object obj : current) {
                Object v = obj instanceof DynamicObject ? ((DynamicObject) obj).get(segs[i]) : null;
                if (v instanceof DynamicObjectCollection && i < segs.length - 1) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim());
        }
        return BigDecimal.ZERO;
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (TODAY.matcher(s).matches()) {
            int days = s.length() > 5 ? Integer.parseInt(s.substring(5).replace("+", "")) : 0;
            return Date.from(java.time.LocalDate.now().plusDays(days).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public static String format(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    private static boolean isNumber(Object v) {
        return v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Equality as a filter sees it: a reference by its id, numbers by value, booleans as "1"/"0", and an
     * empty value equal to 0 or "", as the database stores it.
     */
    public static boolean equal(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || "".equals(other) || other instanceof Number && toDecimal(other).signum() == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        if ((a instanceof Number || b instanceof Number) && isNumber(a) && isNumber(b)) {
            return toDecimal(a).compareTo(toDecimal(b)) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            return compare(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (isNumber(a) && isNumber(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        return a.toString().compareTo(b.toString());
    }

    /** The members of an "in" value: a collection or an array. */
    public static Collection<?> members(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        List<Object> list = new ArrayList<>();
        if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }
}
