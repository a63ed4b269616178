// Stand-in of the host platform's card entry: an entry's rows as cards, which rows are selected, row clicks.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final TreeSet<Integer> selected = new TreeSet<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selected.stream().mapToInt(Integer::intValue).toArray();
    }

    public void selectRows(int[] rows, int focusRow) {
        selected.clear();
        for (int row : rows) {
            selected.add(row);
        }
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        ((kd.bos.host.FormView) getView()).record("row " + row + " of " + getKey() + ": visible " + visible + " " + String.join(",", keys));
    }

    /** A tap on a row: it becomes the current row, its selection flips, and the listeners hear of it. */
    public void clickRow(int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        if (!selected.remove(row)) {
            selected.add(row);
        }
        rowClickListeners.forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }
}
