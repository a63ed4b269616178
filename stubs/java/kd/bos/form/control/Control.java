// Stand-in of the host platform's control: a key on a view, the listeners of its clicks, and its badge.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    /** Called by the host when it creates the control from the form's metadata. */
    public void init(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The number shown on the control (a badge), recorded by the view. */
    public void setBadge(int count) {
        ((kd.bos.host.FormView) view).record("badge " + key + " = " + count);
    }

    public void fireClick() {
        clickListeners.forEach(l -> l.click(new EventObject(this)));
    }
}
