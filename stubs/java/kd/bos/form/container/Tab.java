// Stand-in of the host platform's tab control: the current tab and the listeners of a tab change.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Moves to the tab without telling the listeners. */
    public void activeTab(String key) {
        currentTab = key;
    }

    /** Moves to the tab as a tap does: the listeners hear of it. */
    public void selectTab(String key) {
        currentTab = key;
        listeners.forEach(l -> l.tabSelected(new TabSelectEvent(this, key)));
    }
}
