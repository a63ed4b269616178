// Stand-in of the host platform's application cache: values kept in memory per app, as JSON.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class AppCache {
    private static final Map<String, Map<String, String>> APPS = new HashMap<>();

    public static IAppCache get(String appId) {
        Map<String, String> values = APPS.computeIfAbsent(appId, k -> new HashMap<>());
        return new IAppCache() {
            public <T> T get(String key, Class<T> cls) {
                return values.containsKey(key) ? JSON.parseObject(values.get(key), cls) : null;
            }

            public void put(String key, Object value) {
                values.put(key, JSON.toJSONString(value));
            }
        };
    }

    /** Called by Store.clear(), which empties the store (the tests' helper calls it before each run). */
    public static void clear() {
        APPS.clear();
    }
}
