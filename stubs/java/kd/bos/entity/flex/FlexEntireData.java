// Stand-in of the host platform's flex data to be saved: the values of a flex model.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class FlexEntireData {
    private DynamicObject data;

    public void setFlexData(MainEntityType type, DynamicObject data) {
        this.data = data;
    }

    public DynamicObject getData() {
        return data;
    }
}
