/*
 * Checks the valet order list reached through the home frame's openvaletorderlist operation: the
 * rows for each tab and for a search, opening a row for viewing, the audit, unaudit and unsubmit
 * operations, and the refusals of confirm delivery. Rows are logged as id, bill number and status
 * letter. Operations act on the row last opened and closed.
 */
package kd.occ.ocdma.formplugin.order;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class ValetOrderMobListTest {

    private static final String LIST = "[ocdma_valetorder_list] ";

    private static Host list(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "op openvaletorderlist");
        Taps.more(host, commands);
        return host;
    }

    @Test
    void ordersMyChannelSuppliesByTabAndSearch() throws Exception {
        Host host = list("tab tabap tab_audit", "tab tabap tab_unaudit", "tab tabap tab_delivery", "search searchap 1114");
        // Each expected block is a separate list refresh, and the search for 1114 narrows the list
        // to that one order.
        assertShown(host, LIST + "list billlistap: 5 rows\n  0: 1111 SO-1111 C\n  1: 1112 SO-1112 B\n  2: 1113 SO-1113 C\n  3: 1114 SO-1114 D\n  4: 1116 SO-1116 E");
        assertShown(host, LIST + "list billlistap: 1 rows\n  0: 1112 SO-1112 B");
        assertShown(host, LIST + "list billlistap: 2 rows\n  0: 1111 SO-1111 C\n  1: 1113 SO-1113 C");
        assertShown(host, LIST + "list billlistap: 1 rows\n  0: 1114 SO-1114 D");
    }

    @Test
    void aRowOpensTheOrderView() throws Exception {
        assertShown(list("listrow billlistap 1"), "[ocdma_saleorder_view] opened from ocdma_valetorder_list (Floating, VIEW) {\"orderId\":1112} - a form this app does not hold");
    }

    @Test
    void auditUnauditAndUnsubmitRunOnTheOrder() throws Exception {
        // After audit, unaudit and unsubmit, order 1112 ends in status A and leaves the list,
        // which then holds four rows.
        Host host = list("listrow billlistap 1", "close", "op audit", "op unaudit", "op unsubmit");
        assertEquals("A", Store.find("ocbsoc_saleorder", 1112L).get("billstatus"));
        assertShown(host, LIST + "list billlistap: 4 rows\n  0: 1111 SO-1111 C\n  1: 1113 SO-1113 C\n  2: 1114 SO-1114 D\n  3: 1116 SO-1116 E");
        Taps.more(host, "listrow billlistap 0", "close", "op audit");
        // Order 1111 is already in status C, so audit is refused with an error naming its bill
        // number and status.
        assertShown(host, LIST + "error: SO-1111：单据状态为 C，不能执行“audit”。");
    }

    @Test
    void confirmDeliveryIsRefusedForDirectDeliveryOrdersAndARefusedPushOpensNoBill() throws Exception {
        Host host = list("listrow billlistap 2", "close", "op confirmdelivery");
        // Order 1113 is a channel direct-delivery order, so confirm delivery shows an error and
        // the operation is cancelled.
        assertShown(host, LIST + "error: 订单：SO-1113渠道直送订单不能确认发货，请检查。");
        assertShown(host, LIST + "operation confirmdelivery cancelled");
        Taps.more(host, "listrow billlistap 1", "close", "op confirmdelivery");
        // For order 1112 the push is refused as well and no bill opens, so the top view is still
        // the list.
        assertEquals("ocdma_valetorder_list", host.top().getEntityId());
    }
}
