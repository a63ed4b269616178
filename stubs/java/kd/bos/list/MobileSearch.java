// Stand-in of the host platform's mobile search box: its text and the listeners of a text change.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

public class MobileSearch extends Control {
    private final List<MobileSearchTextChangeListener> listeners = new ArrayList<>();
    /** Null until the user types. */
    private String text;

    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
        listeners.add(listener);
    }

    public String getText() {
        return text;
    }

    /** The user types a text: the listeners hear of it. */
    public void search(String text) {
        this.text = text;
        listeners.forEach(l -> l.click(new MobileSearchTextChangeEvent(this)));
    }
}
