// Stand-in of the host platform's value change event.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
    private final String name;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(String name, ChangeData[] changeSet) {
        this.name = name;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return () -> name;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
