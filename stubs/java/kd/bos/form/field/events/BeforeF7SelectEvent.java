// Stand-in of the host platform's event before an F7 picker opens: its field, row, list params and filters.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final String field;
    private final int row;
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, String field, int row) {
        super(source);
        this.field = field;
        this.row = row;
    }

    /**
     * The property here is built from the field key alone, so it carries only that key, where the
     * platform's event hands back the field's full property metadata.
     */
    public IDataEntityProperty getProperty() {
        return () -> field;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
