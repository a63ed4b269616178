// Stand-in of the host platform's object serialization: objects to JSON text and back.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObjectSerializeUtil {

    public static String serialize(DynamicObject[] objs, DynamicObjectType dt) {
        JSONArray array = new JSONArray();
        for (DynamicObject obj : objs) {
            array.add(Store.toJson(obj));
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String data, DynamicObjectType dt) {
        JSONArray array = JSON.parseObject(data, JSONArray.class, Feature.OrderedField);
        Object[] objs = new Object[array.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = Store.fromJson(array.getJSONObject(i), dt.getName());
        }
        return objs;
    }
}
