// Stand-in of the host platform's form runtime as a user's taps drive it: the host runner. It loads data
// files into the store, opens forms with their plugins, fires the events of one command a line, and
// prints what the views showed.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.OpenForm;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class Host {
    private final List<FormView> stack = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final Map<String, FormView> clientCallBacks = new HashMap<>();
    private FormView confirmView;
    private ConfirmCallBackListener confirm;
    private int printed;

    /** Runs the commands of standard input, after loading the data files named as arguments. */
    public static void main(String[] args) throws Exception {
        Host host = new Host();
        for (String file : args) {
            host.run("data " + file);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                try {
                    host.run(line);
                } catch (RuntimeException e) {
                    host.record("failed: " + e);
                    e.printStackTrace();
                }
                host.printNew(System.out);
            }
        }
    }

    public void record(String line) {
        log.add(line);
    }

    public List<String> log() {
        return log;
    }

    public void printNew(PrintStream out) {
        for (; printed < log.size(); printed++) {
            out.println(log.get(printed));
        }
    }

    /** The form on top: the one the user sees. */
    public FormView top() {
        return stack.get(stack.size() - 1);
    }

    /** The topmost open form that declares the key, as the one the user's tap reaches; else the top form. */
    public FormView viewOf(String key) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).meta != null && stack.get(i).meta.declares(key)) {
                return stack.get(i);
            }
        }
        return top();
    }

    /** One command a line, as the README lists them. */
    public void run(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 4);
        String arg = w.length > 1 ? w[1] : null;
        switch (w[0]) {
            case "data":
                Store.load(Path.of(arg));
                record("loaded " + arg);
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(arg));
                record("user " + arg);
                break;
            case "open":
                FormShowParameter param = new kd.bos.form.MobileFormShowParameter();
                param.setFormId(arg);
                for (String p : line.trim().split("\\s+")) {
                    if (p.contains("=")) {
                        String[] kv = p.split("=", 2);
                        if ("status".equals(kv[0])) {
                            param.setStatus(OperationStatus.valueOf(kv[1]));
                        } else {
                            param.setCustomParam(kv[0], kv[1].matches("-?\\d+") ? (Object) Long.valueOf(kv[1]) : kv[1].replace("\"", ""));
                        }
                    }
                }
                show(param, null);
                break;
            case "set":
                if (arg.startsWith("$$")) {
                    String flexField = arg.substring(2, arg.indexOf("__"));
                    ((kd.bos.form.field.FlexEdit) viewOf(flexField).getControl(flexField)).getFlexModel().setValue(arg, w.length > 2 ? w[2] : null);
                    break;
                }
                FormView view = viewOf(arg);
                Object value = w.length < 3 || "null".equals(w[2]) ? null : w[2];
                if (w.length > 3) {
                    view.getModel().setValue(arg, value, Integer.parseInt(w[3]));
                } else {
                    view.getModel().setValue(arg, value);
                }
                break;
            case "click":
                if (viewOf(arg).getControl(arg) == null) {
                    throw new IllegalArgumentException("no control " + arg + " on the open forms");
                }
                viewOf(arg).getControl(arg).fireClick();
                break;
            case "op":
                operate(viewOf(arg), arg);
                break;
            case "f7":
                f7(arg);
                break;
            case "tab":
                ((Tab) viewOf(arg).getControl(arg)).selectTab(w[2]);
                break;
            case "search":
                ((kd.bos.list.MobileSearch) viewOf(arg).getControl(arg)).search(w.length > 2 ? line.trim().split("\\s+", 3)[2] : "");
                break;
            case "rowclick":
                ((CardEntry) viewOf(arg).getControl(arg)).clickRow(Integer.parseInt(w[2]));
                break;
            case "listrow":
                ((kd.bos.list.BillList) viewOf(arg).getControl(arg)).clickRow(Integer.parseInt(w[2]));
                break;
            case "delrow":
                viewOf(arg).getModel().deleteEntryRow(arg, Integer.parseInt(w[2]));
                break;
            case "event":
                top().plugin().customEvent(new CustomEventArgs(top(), arg, w[2], w.length > 3 ? w[3] : ""));
                break;
            case "confirm":
                FormView answered = confirmView;
                confirmView = null;
                ((AbstractFormPlugin) confirm.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(answered, confirm.getCallBackId(), MessageBoxResult.valueOf(arg)));
                break;
            case "callback":
                FormView caller = clientCallBacks.remove(arg);
                caller.plugin().clientCallBack(new ClientCallBackEvent(caller, arg));
                break;
            case "close":
                if (arg != null) {
                    Object data = JSON.parse(line.trim().substring(6));
                    top().returnData = data instanceof JSONArray ? ((JSONArray) data).toArray() : data;
                }
                close(top());
                break;
            case "show":
                showValues(top());
                break;
            case "rows":
                Store.rows(arg).forEach(row -> record(arg + " " + display(row) + " " + values(row)));
                break;
            default:
                record("unknown command: " + w[0]);
        }
    }

    /**
     * Opens a form on top, its parent the opener: the host's lifecycle when this app holds the form. A
     * business exception while it opens is shown and the form is not opened.
     */
    public FormView show(FormShowParameter shown, FormView parent) {
        FormShowParameter param;
        try {
            param = shown.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        param.setFormId(shown.getFormId());
        param.setStatus(shown.getStatus());
        param.getOpenStyle().setShowType(shown.getOpenStyle().getShowType());
        param.getOpenStyle().setTargetKey(shown.getOpenStyle().getTargetKey());
        param.setCustomParams(JSON.parseObject(JSON.toJSONString(shown.getCustomParams())));
        param.setCloseCallBack(shown.getCloseCallBack());
        String target = shown.getOpenStyle().getTargetKey();
        if (parent != null && shown.getOpenStyle().getShowType() == ShowType.InContainer) {
            for (FormView open : new ArrayList<>(stack)) {
                if (open.parent() == parent && target != null && target.equals(open.getFormShowParameter().getOpenStyle().getTargetKey())) {
                    remove(open);
                }
            }
        }
        FormMeta meta = FormMeta.get(shown.getFormId());
        FormView view = new FormView(this, meta, param, parent);
        stack.add(view);
        view.record("opened" + (parent == null ? "" : " from " + parent.getEntityId()) + " (" + shown.getOpenStyle().getShowType()
                + (target == null ? "" : " in " + target) + ", " + param.getStatus() + ") " + JSON.toJSONString(param.getCustomParams())
                + (meta == null ? " - a form this app does not hold" : ""));
        EventObject e = new EventObject(view);
        AbstractFormPlugin plugin = view.plugin();
        try {
            // These five events, fired in this order, are the whole opening lifecycle here; the
            // platform also calls the plugin's preOpenForm before initialize, and this runner
            // never calls it.
            plugin.initialize();
            plugin.registerListener(e);
            plugin.afterCreateNewData(e);
            plugin.beforeBindData(e);
            plugin.afterBindData(e);
            view.controls().stream().filter(c -> c instanceof kd.bos.list.BillList && !((kd.bos.list.BillList) c).isShown())
                    .forEach(c -> ((kd.bos.list.BillList) c).refresh());
        } catch (KDBizException ex) {
            remove(view);
            view.record("error: " + ex.getMessage());
            view.record("not opened");
        }
        return view;
    }

    /** A form operation: beforeDoOperation (a cancel stops it), an OpenForm shows its target, afterDoOperation. */
    void operate(FormView view, String key) {
        String spec = view.meta == null ? null : view.meta.operations.get(key);
        if (spec == null) {
            view.record("no operation " + key);
            return;
        }
        String[] parts = spec.split(":");
        FormOperate source = "OpenForm".equals(parts[0]) ? new OpenForm(key) : new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        view.plugin().beforeDoOperation(before);
        if (before.isCancel()) {
            view.record("operation " + key + " cancelled");
            return;
        }
        if (source instanceof OpenForm) {
            FormShowParameter param = new kd.bos.form.MobileFormShowParameter();
            param.setFormId(parts[1]);
            param.getOpenStyle().setShowType(ShowType.valueOf(parts[2]));
            param.getOpenStyle().setTargetKey(parts.length > 3 ? parts[3] : null);
            show(param, view);
        }
        // Every operation gets a fresh OperationResult here, and apart from opening a form no
        // operation does any work. In the platform, an operation such as save runs its service,
        // and afterDoOperation receives that outcome.
        view.plugin().afterDoOperation(new AfterDoOperationEventArgs(source, new OperationResult()));
    }

    /** Closes a form: beforeClosed, then its opener's closedCallBack with the returned data. */
    void close(FormView view) {
        view.plugin().beforeClosed(new BeforeClosedEvent(view));
        remove(view);
        view.record("closed");
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), view.returnData));
        }
    }

    private void remove(FormView view) {
        for (FormView open : new ArrayList<>(stack)) {
            if (open.parent() == view) {
                remove(open);
            }
        }
        stack.remove(view);
        view.plugin().pageRelease(new EventObject(view));
    }

    /** Fires beforeF7Select, then lists the rows of the field's entity that pass the filters. */
    public void f7(String field) {
        FormView view = viewOf(field);
        BasedataEdit edit = view.getControl(field);
        String entry = view.meta.entryOf(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, field, entry == null ? -1 : view.getModel().getEntryCurrentRowIndex(entry));
        edit.fireBeforeF7Select(e);
        if (e.isCancel()) {
            view.record("f7 " + field + " cancelled");
            return;
        }
        String entity = view.meta.typeOf(field).split(":")[1];
        QFilter[] filters = e.getCustomQFilters().toArray(new QFilter[0]);
        StringBuilder rows = new StringBuilder("f7 " + field + " " + entity + " " + JSON.toJSONString(e.getFormShowParameter().getCustomParams()) + ":");
        Store.rows(entity).stream().filter(row -> QFilter.testAll(filters, row, null)).forEach(row -> rows.append("\n  ").append(display(row)));
        view.record(rows.toString());
    }

    void confirm(FormView view, ConfirmCallBackListener listener) {
        confirmView = view;
        confirm = listener;
    }

    void clientCallBack(FormView view, String name) {
        clientCallBacks.put(name, view);
    }

    private void showValues(FormView view) {
        view.record("values " + values(view.getModel().getDataEntity()));
    }

    private static String values(DynamicObject obj) {
        StringBuilder out = new StringBuilder("{");
        obj.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                out.append(k).append("=[");
                ((DynamicObjectCollection) v).forEach(row -> out.append(values(row)));
                out.append("] ");
            } else {
                out.append(k).append('=').append(display(v)).append(' ');
            }
        });
        return out.toString().trim() + "}";
    }

    /** A value as the runner prints it: a reference as entity#id and its name or number. */
    public static String display(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<String> rows = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(row -> rows.add(display(row.get("fbasedataid") != null ? row.get("fbasedataid") : row)));
            return rows.toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            Object name = obj.get("name") != null ? obj.get("name") : obj.get("number") != null ? obj.get("number") : obj.get("billno");
            return obj + (name == null ? "" : "(" + name + ")");
        }
        return v == null ? "null" : Store.format(v);
    }
}
