/*
 * Base form plugin for mobile pages that wraps model reads and writes, registers listeners on
 * controls and checks the status the form was opened with. Each add*Listener method looks up every
 * given key and skips keys with no control, so one call can register on several controls. It also
 * holds the triggerChangeEvent flag that OcbaseFormMobBusinessPlugin toggles around setValue.
 */
package kd.occ.ocbase.formplugin.base;

import java.util.Date;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 移动端表单插件基类
 */
public class OcbaseFormMobPlugin extends AbstractFormPlugin {

    /** propertyChanged 是否响应值改变；为 false 时子类忽略本次改变 */
    protected boolean triggerChangeEvent = true;

    public Object getValue(String key) {
        return this.getModel().getValue(key);
    }

    public Object getValue(String key, int row) {
        return this.getModel().getValue(key, row);
    }

    public void setValue(String key, Object value) {
        // Does not touch triggerChangeEvent; the business subclass adds an overload that can
        // suppress change handling.
        this.getModel().setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        this.getModel().setValue(key, value, row);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = this.getView().getControl(key);
            if (control != null) {
                // The plugin registers itself, so clicks arrive at this plugin's own click
                // handler.
                control.addClickListener(this);
            }
        }
    }

    protected void addF7Listener(BeforeF7SelectListener listener, String... fieldKeys) {
        for (String key : fieldKeys) {
            // The control is cast to BasedataEdit by assignment, so each key must name a basedata
            // field.
            BasedataEdit f7 = this.getView().getControl(key);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(listener);
            }
        }
    }

    public void addTabSelectListener(TabSelectListener listener, String... tabKeys) {
        for (String key : tabKeys) {
            Tab tab = this.getView().getControl(key);
            if (tab != null) {
                tab.addTabSelectListener(listener);
            }
        }
    }

    public void addRowClickListener(RowClickEventListener listener, String... entryKeys) {
        for (String key : entryKeys) {
            CardEntry entry = this.getView().getControl(key);
            if (entry != null) {
                entry.addRowClickListener(listener);
            }
        }
    }

    /** 表单的自定义参数 */
    public Object getParameter(String key) {
        return this.getView().getFormShowParameter().getCustomParam(key);
    }

    public boolean isAddNew() {
        // All three status checks compare the same show-parameter status, so at most one of them
        // is true.
        return this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
    }

    public boolean isEdit() {
        return this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT;
    }

    public boolean isView() {
        return this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW;
    }

    public int getCurrentRowIndex(String entryKey) {
        return this.getModel().getEntryCurrentRowIndex(entryKey);
    }

    public DynamicObject getRowInfo(String entryKey, int row) {
        return this.getModel().getEntryRowEntity(entryKey, row);
    }

    public int getRowIndex(PropertyChangedArgs e) {
        // Takes only the first entry of the change set, so a batch change reports the first row's
        // index.
        return e.getChangeSet()[0].getRowIndex();
    }

    public DynamicObject getF7Value(String key) {
        return (DynamicObject) this.getModel().getValue(key);
    }

    /** F7 的主键，未填时为 null */
    public Object getF7PKValue(String key) {
        DynamicObject value = getF7Value(key);
        // Returns the key object as stored, without converting it to long.
        return value == null ? null : value.getPkValue();
    }

    public DynamicObject getEntryF7Value(String entryKey, String fieldKey, int row) {
        // entryKey is not used; the row index alone selects the entry row.
        return (DynamicObject) this.getModel().getValue(fieldKey, row);
    }

    public Date getDateFieldValue(String key) {
        // The value is cast directly, so the field must hold a Date or null.
        return (Date) this.getModel().getValue(key);
    }

    public void setMustInput(String key, boolean mustInput) {
        FieldEdit field = this.getView().getControl(key);
        // Keys without a control are ignored, as in the listener helpers.
        if (field != null) {
            field.setMustInput(mustInput);
        }
    }
}
