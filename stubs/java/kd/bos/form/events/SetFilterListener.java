// Stand-in of the host platform's listener that adds filters to a list before it loads.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
