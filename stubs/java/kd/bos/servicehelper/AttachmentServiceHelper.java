// Stand-in of the host platform's attachment service: a bill's attachments of a panel, kept in the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : Store.rows("bos_attachment")) {
            if (filter(formId, pk, attachKey).test(row, null)) {
                Map<String, Object> attachment = new HashMap<>(row.values());
                attachment.remove("id");
                attachments.add(attachment);
            }
        }
        return attachments;
    }

    /** The panel's attachments replace the ones stored for that bill and panel. */
    public static void upload(String formId, Object pk, String attachKey, List<Map<String, Object>> attachments) {
        Store.rows("bos_attachment").removeIf(row -> filter(formId, pk, attachKey).test(row, null));
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = new DynamicObject(new DynamicObjectType("bos_attachment"));
            attachment.forEach(row::set);
            row.set("formid", formId);
            row.set("pk", pk);
            row.set("attachkey", attachKey);
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }

    private static QFilter filter(String formId, Object pk, String attachKey) {
        return new QFilter("formid", "=", formId).and("pk", "=", pk).and("attachkey", "=", attachKey);
    }
}
