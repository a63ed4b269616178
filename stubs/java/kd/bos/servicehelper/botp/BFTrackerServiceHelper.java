// Stand-in of the host platform's bill-flow tracker: the target bills of source bills, from the links a
// push recorded and from the source-bill links the stored bills' entries carry (srcbillentity, srcbillid).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findTargetBills(String entityName, Long[] ids) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (Long id : ids) {
            for (DynamicObject link : Store.rows("botp_link")) {
                if (entityName.equals(link.get("sourceentity")) && Store.equal(link.get("sourceid"), id)
                        && Store.find(link.getString("targetentity"), link.get("targetid")) != null) {
                    targets.computeIfAbsent(link.getString("targetentity"), k -> new HashSet<>()).add(link.getLong("targetid"));
                }
            }
            for (String entity : Store.entities()) {
                for (DynamicObject bill : Store.rows(entity)) {
                    for (Object v : bill.values().values()) {
                        if (v instanceof Iterable && links((Iterable<?>) v, entityName, id)) {
                            targets.computeIfAbsent(entity, k -> new HashSet<>()).add(bill.getLong("id"));
                        }
                    }
                }
            }
        }
        return targets;
    }

    private static boolean links(Iterable<?> rows, String entityName, Long id) {
        for (Object row : rows) {
            if (row instanceof DynamicObject && entityName.equals(((DynamicObject) row).get("srcbillentity"))
                    && Store.equal(((DynamicObject) row).get("srcbillid"), id)) {
                return true;
            }
        }
        return false;
    }
}
