// Stand-in of the host platform's form view: holds the model, the controls, the page cache and the show
// parameter, and records what it showed.
package kd.bos.host;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
            "kd.bos.form.cardentry.", "kd.bos.list."};
    private static int pages;

    private final Host host;
    final FormMeta meta;
    private final FormShowParameter param;
    private final FormView parent;
    private final AbstractFormPlugin plugin;
    private final DataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final String pageId = "page" + (++pages);
    Object returnData;

    FormView(Host host, FormMeta meta, FormShowParameter param, FormView parent) {
        this.host = host;
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        try {
            this.plugin = meta == null ? new AbstractFormPlugin() : (AbstractFormPlugin) Class.forName(meta.plugin).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FormMeta fields = meta == null ? FormMeta.empty() : meta;
        this.model = new DataModel(this, fields, param.getFormId());
        fields.fields.forEach((key, type) -> addControl(key, type.startsWith("flex:") ? "FlexEdit"
                : type.startsWith("ref:") || type.startsWith("mulref:") ? "BasedataEdit" : "FieldEdit"));
        fields.entryOf.forEach((key, entry) -> {
            if (entry == null) {
                addControl(key, "CardEntry");
            }
        });
        fields.controls.forEach(this::addControl);
        plugin.setView(this);
    }

    private void addControl(String key, String type) {
        String[] parts = type.split(":");
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Class.forName(pkg + parts[0]);
                parts[0] = pkg + parts[0];
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        try {
            Control control = (Control) Class.forName(parts[0]).getDeclaredConstructor().newInstance();
            control.init(key, this);
            if (control instanceof kd.bos.list.BillList) {
                ((kd.bos.list.BillList) control).setEntityId(parts[1]);
            } else if (control instanceof kd.bos.form.container.Tab && parts.length > 1) {
                ((kd.bos.form.container.Tab) control).activeTab(parts[1]);
            }
            controls.put(key, control);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(key + ": " + type, e);
        }
    }

    public java.util.Collection<Control> controls() {
        return controls.values();
    }

    public Host host() {
        return host;
    }

    public AbstractFormPlugin plugin() {
        return plugin;
    }

    public FormView parent() {
        return parent;
    }

    /** Adds a line to what this view showed. */
    public void record(String line) {
        host.record("[" + param.getFormId() + "] " + line);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public String getBigObject(String key) {
                return cache.get(key);
            }

            public void putBigObject(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> cls) {
        return cls == IPageCache.class ? (T) getPageCache() : null;
    }

    @Override
    public String getEntityId() {
        return param.getFormId();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        host.show(showParameter, this);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder errors = new StringBuilder();
        result.getAllErrorInfo().forEach(error -> errors.append(' ').append(error.getMessage()));
        result.getValidateResult().getValidateErrors().forEach(v -> v.getAllErrorInfo().forEach(error -> errors.append(' ').append(error.getMessage())));
        record(result.isSuccess() ? "operation succeeded" : "operation failed:" + errors);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        host.confirm(this, callBack);
        record("confirm (" + options + "): " + message);
    }

    @Override
    public void invokeOperation(String opKey) {
        host.operate(this, opKey);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returns " + JSON.toJSONString(data));
    }

    @Override
    public void close() {
        host.close(this);
    }

    /**
     * Does nothing in this stub, while the platform's view sends the given view's pending actions
     * to its client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void addClientCallBack(String name) {
        host.clientCallBack(this, name);
        record("client callback " + name + " pending");
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        record("client command " + command + " " + JSON.toJSONString(args));
    }

    /**
     * Does nothing in this stub, because no client is attached, while the platform's view
     * refreshes the control of that key on the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record((visible ? "show " : "hide ") + String.join(",", keys));
    }

    @Override
    public void setStatus(OperationStatus status) {
        record("status " + status);
    }
}
