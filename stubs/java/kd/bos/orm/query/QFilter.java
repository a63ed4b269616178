// Stand-in of the host platform's query filter, evaluated in memory on the store's rows.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nested = new ArrayList<>();
    private final List<Boolean> nestedByAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        nested.add(other);
        nestedByAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter or(QFilter other) {
        nested.add(other);
        nestedByAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the row passes; a path into an entry passes when any row of it does, unless the context binds it. */
    public boolean test(DynamicObject row, Map<String, DynamicObject> context) {
        boolean result = testSelf(row, context);
        for (int i = 0; i < nested.size(); i++) {
            result = nestedByAnd.get(i) ? result && nested.get(i).test(row, context) : result || nested.get(i).test(row, context);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row, Map<String, DynamicObject> context) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row, context)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row, Map<String, DynamicObject> context) {
        if ("ftlike".equals(cp)) {
            for (String field : property.split(",")) {
                for (Object v : Store.values(row, field.trim(), context)) {
                    for (Object text : Store.members(value)) {
                        if (v != null && text != null && Store.format(v).contains(text.toString())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        List<Object> values = property.matches("\\d+") ? List.of(Long.valueOf(property)) : Store.values(row, property, context);
        boolean negative = cp.equals("!=") || cp.startsWith("not");
        for (Object v : values) {
            if (matches(v) != negative) {
                return true;
            }
        }
        return false;
    }

    /** The positive form of the operator: "!=" is tested as "=", "not in" as "in". */
    private boolean matches(Object v) {
        switch (cp) {
            case "=":
            case "!=":
                return Store.equal(v, value);
            case "in":
            case "not in":
                return Store.members(value).stream().anyMatch(m -> Store.equal(v, m));
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && Store.format(v).matches(regex);
            case ">=":
                return v != null && Store.compare(v, value) >= 0;
            case "<":
                return v != null && Store.compare(v, value) < 0;
            case "<=":
                return v != null && Store.compare(v, value) <= 0;
            // Operators not listed here, such as ">", throw in this stub, unlike the platform's
            // QFilter, which accepts them.
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
