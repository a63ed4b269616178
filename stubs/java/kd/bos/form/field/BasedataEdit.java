// Stand-in of the host platform's basedata (F7) field editor: the listeners of its picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** Opens the picker, as a tap on the field does. */
    public void click() {
        ((kd.bos.host.FormView) getView()).host().f7(getKey());
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        f7Listeners.forEach(l -> l.beforeF7Select(e));
    }
}
