// Stand-in of the host platform's search text event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class MobileSearchTextChangeEvent extends EventObject {
    public MobileSearchTextChangeEvent(Object source) {
        super(source);
    }
}
