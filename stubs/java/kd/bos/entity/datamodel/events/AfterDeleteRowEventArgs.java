// Stand-in of the host platform's event after an entry row is deleted.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterDeleteRowEventArgs {
    private final String entryKey;
    private final int row;

    public AfterDeleteRowEventArgs(String entryKey, int row) {
        this.entryKey = entryKey;
        this.row = row;
    }

    public IDataEntityProperty getEntryProp() {
        return () -> entryKey;
    }

    public int getRow() {
        return row;
    }
}
