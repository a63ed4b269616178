// Replacement of the mall app's stock service: the serials shipped on a delivery line, from the store.
package kd.bos.host.service.ocbmall;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StockService {

    /** The serial ids (as text) of the sub-entries of that delivery line. */
    public static List<String> getDeliverySerialList(Long deliveryBillId, Long deliveryEntryId) {
        List<String> serialIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocbsoc_delivery_record", "deliverydetail.subentryentity.ocicserialid",
                new QFilter[] {new QFilter("id", "=", deliveryBillId), new QFilter("deliverydetail.id", "=", deliveryEntryId)})) {
            if (row.get("deliverydetail.subentryentity.ocicserialid") != null) {
                serialIds.add(row.getString("deliverydetail.subentryentity.ocicserialid"));
            }
        }
        return serialIds;
    }
}
