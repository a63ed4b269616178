// Stand-in of the host platform's event after an entry row is deleted.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterDeleteRowEventArgs {
    private final String entryKey;

    public AfterDeleteRowEventArgs(String entryKey, int row) {
        this.entryKey = entryKey;
    }

    public IDataEntityProperty getEntryProp() {
        return () -> entryKey;
    }
}
