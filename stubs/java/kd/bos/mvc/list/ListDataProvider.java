// Stand-in of the host platform's list data provider: a page of the list's rows (copies of the store's rows).
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.BillList;

public class ListDataProvider {
    private BillList billList;

    /** Called by the list that uses this provider. */
    public void setBillList(BillList billList) {
        this.billList = billList;
    }

    /** The rows from start on, at most limit of them (all when limit is negative). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = billList.getStoreRows();
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < rows.size() && (limit < 0 || i < start + limit); i++) {
            page.add(rows.get(i).copy());
        }
        return page;
    }
}
