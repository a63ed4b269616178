// Stand-in of the host platform's flex service: one stored row per combination of property values.
package kd.bos.flex;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FlexService {
    /**
     * The id of the stored combination equal to the data's values ("$$field__" prefix dropped), saved when
     * new, with its display name "prop:value;prop:value".
     */
    public static long saveFlexData(MainEntityType type, FlexEntireData data) {
        DynamicObject combination = new DynamicObject(new DynamicObjectType(type.getName()));
        StringBuilder name = new StringBuilder();
        data.getData().values().forEach((k, v) -> {
            combination.set(k.replaceFirst("^\\$\\$[^_]+__", ""), v);
            name.append(name.length() == 0 ? "" : ";").append(k.replaceFirst("^\\$\\$[^_]+__", "")).append(':').append(v);
        });
        combination.set("name", name.toString());
        for (DynamicObject row : Store.rows(type.getName())) {
            DynamicObject values = row.copy();
            values.values().remove("id");
            if (Objects.equals(values.values(), combination.values())) {
                return (Long) row.getPkValue();
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {combination});
        return (Long) combination.getPkValue();
    }
}
