// Stand-in of the host platform's event before a list creates its data provider.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListDataProviderArgs extends EventObject {
    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }
}
