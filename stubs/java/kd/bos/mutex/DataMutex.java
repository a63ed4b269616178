// Stand-in of the host platform's data mutex: locks held in memory by user; another user's lock is refused.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {
    private static final Map<String, Long> LOCKS = new HashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Each lock's key -> whether the current user holds it now. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> data) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        long user = RequestContext.get().getCurrUserId();
        for (Map<String, Object> lock : data) {
            String key = key(lock);
            result.put(key, LOCKS.computeIfAbsent(key, k -> user) == user);
        }
        return result;
    }

    public void batchRelease(List<Map<String, Object>> data) {
        long user = RequestContext.get().getCurrUserId();
        data.forEach(lock -> LOCKS.remove(key(lock), user));
    }

    /** Called by Store.clear(), which empties the store (the tests' helper calls it before each run). */
    public static void clear() {
        LOCKS.clear();
    }

    private static String key(Map<String, Object> lock) {
        return lock.get("entityKey") + "/" + lock.get("dataObjId") + "/" + lock.get("operationKey") + "/" + lock.get("groupId");
    }

    @Override
    public void close() throws IOException {
    }
}
