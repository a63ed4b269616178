// Stand-in of the host platform's data reader: fills references set by id ("x_id") with their stored rows.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static void loadRefence(Object[] objs, IDataEntityType dType) {
        BusinessDataServiceHelper.loadRefence(objs, dType);
    }
}
