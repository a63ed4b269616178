// Stand-in of the host platform's data model of a form: values converted to the declared field types,
// references loaded from the store by id, and propertyChanged fired on a change outside beginInit/endInit.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {
    private final FormView view;
    private final FormMeta meta;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;

    /** The model of a flex field's properties, of the field's entity. */
    public DataModel(FormView view, String flexField) {
        this(view, FormMeta.empty(), view.meta.typeOf(flexField).split(":")[1]);
    }

    DataModel(FormView view, FormMeta meta, String entityName) {
        this.view = view;
        this.meta = meta;
        this.data = new DynamicObject(new MainEntityType(entityName, this::convert));
        meta.fields.keySet().stream().filter(f -> meta.entryOf(f) == null).forEach(f -> data.set(f, initial(f)));
        meta.defaults.forEach((f, v) -> data.set(f, convert(f, v)));
    }

    private Object initial(String field) {
        String type = String.valueOf(meta.typeOf(field));
        switch (type) {
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "long":
                return 0L;
            case "int":
                return 0;
            case "text":
                return "";
            default:
                return type.startsWith("mulref:") ? new MulBasedataDynamicObjectCollection(new DynamicObjectType(field)) : null;
        }
    }

    /** The value as the field's declared type holds it; null as the type's empty value. */
    Object convert(String field, Object value) {
        String type = meta.typeOf(field);
        if (type == null || value == null) {
            return value == null && type != null ? initial(field) : value;
        }
        String[] parts = type.split(":");
        switch (parts[0]) {
            case "ref":
            case "flex":
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = Store.toDecimal("".equals(value) ? null : value).longValue();
                return id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, parts[1]);
            case "mulref":
                if (value instanceof MulBasedataDynamicObjectCollection) {
                    return value;
                }
                MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(new DynamicObjectType(field));
                for (Object pk : Store.members(value instanceof Collection || value == null || value.getClass().isArray() ? value : new Object[] {value})) {
                    DynamicObject picked = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, parts[1]);
                    if (picked != null) {
                        DynamicObject row = rows.addNew();
                        row.set("fbasedataid", picked);
                    }
                }
                return rows;
            case "text":
            case "combo":
                return value instanceof DynamicObject ? value : Store.format(value);
            case "long":
                return Store.toDecimal(value).longValue();
            case "int":
                return Store.toDecimal(value).intValue();
            case "decimal":
                return Store.toDecimal(value);
            case "boolean":
                return Store.toBoolean(value);
            case "date":
                return Store.toDate(value);
            default:
                return value;
        }
    }

    private DynamicObject target(String prop, int row) {
        String entry = meta.entryOf(prop);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String prop) {
        String entry = meta.entryOf(prop);
        return getValue(prop, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String prop, int row) {
        DynamicObject target = target(prop, row);
        return target == null ? null : target.get(prop);
    }

    @Override
    public void setValue(String prop, Object value) {
        String entry = meta.entryOf(prop);
        setValue(prop, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String prop, Object value, int row) {
        if (prop.endsWith("_id") && !meta.fields.containsKey(prop) && meta.fields.containsKey(prop.substring(0, prop.length() - 3))) {
            prop = prop.substring(0, prop.length() - 3);
        }
        DynamicObject target = target(prop, row);
        if (target == null) {
            throw new IndexOutOfBoundsException(view.getFormShowParameter().getFormId() + ": no row " + row + " for " + prop);
        }
        Object old = target.get(prop);
        target.set(prop, value);
        Object converted = target.get(prop);
        boolean changed = old instanceof Collection || converted instanceof Collection ? old != converted
                : old == null || converted == null ? old != converted : !Store.equal(old, converted);
        if (changed) {
            view.record(prop + (meta.entryOf(prop) == null ? "" : "[" + row + "]") + " = " + Host.display(converted));
            if (initDepth == 0) {
                view.plugin().propertyChanged(new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(row, converted)}));
                for (Map.Entry<String, String> formula : meta.formulas.entrySet()) {
                    List<String> factors = List.of(formula.getValue().split("\\s*\\*\\s*"));
                    if (factors.contains(prop)) {
                        BigDecimal product = BigDecimal.ONE;
                        for (String factor : factors) {
                            product = product.multiply(Store.toDecimal(getValue(factor, row)));
                        }
                        setValue(formula.getKey(), product, row);
                    }
                }
            }
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = addRow(entryKey);
        }
        if (count > 0 && getEntryCurrentRowIndex(entryKey) < 0) {
            setEntryCurrentRowIndex(entryKey, rows[0]);
        }
        return rows;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        int row = addRow(entryKey);
        setEntryCurrentRowIndex(entryKey, row);
        return row;
    }

    private int addRow(String entryKey) {
        DynamicObject row = getEntryEntity(entryKey).addNew();
        meta.entryOf.forEach((field, entry) -> {
            if (entryKey.equals(entry)) {
                row.set(field, initial(field));
            }
        });
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        setEntryCurrentRowIndex(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
        view.record("row " + row + " of " + entryKey + " deleted");
        view.plugin().afterDeleteRow(new AfterDeleteRowEventArgs(entryKey, row));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored here, and the same object is given either way; on the platform, true
     * means the entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDataEntityType();
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }
}
