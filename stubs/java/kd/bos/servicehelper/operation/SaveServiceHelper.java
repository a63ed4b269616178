// Stand-in of the host platform's plain save: writes the objects to the store, with no bill rules.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] data) {
        for (DynamicObject obj : data) {
            if (Store.toDecimal(obj.getPkValue()).signum() == 0) {
                obj.set("id", Store.newId());
            }
            Store.put(obj);
        }
        return data;
    }
}
