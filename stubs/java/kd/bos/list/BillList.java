// Stand-in of the host platform's bill list: the store's rows of its entity that pass its filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String entityId;
    private QFilter[] filters = new QFilter[0];
    private ListSelectedRow currentSelectedRow;
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final java.util.TreeSet<Integer> selected = new java.util.TreeSet<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private ListDataProvider provider;
    private final List<SetFilterListener> filterListeners = new ArrayList<>();
    private boolean shown;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFilterParameter(QFilter[] filters) {
        this.filters = filters;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    /** The rows shown now, as the list's data provider gives them. */
    public List<DynamicObject> getRows() {
        if (provider == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            providerListeners.forEach(l -> l.createListDataProvider(args));
            provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
            provider.setBillList(this);
        }
        return provider.getData(0, -1);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        filterListeners.add(listener);
    }

    public boolean isShown() {
        return shown;
    }

    /** The store's rows of the list's entity that pass its filters and those its listeners add. */
    public List<DynamicObject> getStoreRows() {
        SetFilterEvent event = new SetFilterEvent(this);
        filterListeners.forEach(l -> l.setFilter(event));
        QFilter[] custom = event.getCustomQFilters().toArray(new QFilter[0]);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : Store.rows(entityId)) {
            if (QFilter.testAll(filters, row, null) && QFilter.testAll(custom, row, null)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Reloads the rows; a selected row still shown keeps its selection, with its status as stored now. */
    public void refresh() {
        shown = true;
        List<DynamicObject> rows = getRows();
        selected.clear();
        if (currentSelectedRow != null) {
            currentSelectedRow = rows.stream().filter(row -> Store.equal(row.getPkValue(), currentSelectedRow.getPrimaryKeyValue()))
                    .findFirst().map(this::select).orElse(null);
        }
        // Besides reloading, this stub writes a text listing of the rows (key, bill number or
        // number, status, remark) to the form view's record, which the platform's list does not
        // do.
        StringBuilder shown = new StringBuilder("list " + getKey() + ": " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            shown.append("\n  ").append(i).append(": ").append(Store.format(row.getPkValue())).append(' ')
                    .append(row.get("billno") != null ? row.get("billno") : row.get("number"))
                    .append(row.get("billstatus") != null ? " " + row.get("billstatus") : "")
                    .append(row.get("remark") != null && !"".equals(row.get("remark")) ? " " + row.get("remark") : "");
        }
        ((FormView) getView()).record(shown.toString());
    }

    /** The row tapped last; with none, an empty row. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow != null ? currentSelectedRow : new ListSelectedRow(null);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /** All rows shown now, as list rows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        getRows().forEach(row -> rows.add(select(row)));
        return rows;
    }

    /** The rows ticked now. */
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection all = getCurrentListAllRowCollection();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        selected.stream().filter(i -> i < all.size()).forEach(i -> rows.add(all.get(i)));
        return rows;
    }

    public void selectRows(int... rows) {
        for (int row : rows) {
            selected.add(row);
        }
        ((FormView) getView()).record("list " + getKey() + " ticks " + selected);
    }

    /** A tap on a row of the list: it becomes the current row, its tick flips, and the listeners hear of it. */
    public void clickRow(int row) {
        if (!selected.remove(row)) {
            selected.add(row);
        }
        currentSelectedRow = select(getRows().get(row));
        rowClickListeners.forEach(l -> l.listRowClick(new ListRowClickEvent(this)));
    }

    private ListSelectedRow select(DynamicObject bill) {
        ListSelectedRow selected = new ListSelectedRow(bill.getPkValue());
        selected.setBillStatus(bill.getString("billstatus"));
        selected.setNumber(bill.getString(bill.containsProperty("billno") ? "billno" : "number"));
        return selected;
    }

    @Override
    public String toString() {
        return getKey() + Arrays.toString(filters);
    }
}
