/*
 * Tests the mobile inventory report list. list() opens ocdma_inventoryreport_list and runs the
 * test's commands; checks cover the status tabs and search over reports 1951 to 1953, which form
 * each report opens in by its status, the new and modify operations, and list operations run on
 * the selected report, including the error text a refused operation shows.
 */
package kd.occ.ocdma.formplugin.channelinv;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class InventoryReportMobListTest {

    private static final String LIST = "[ocdma_inventoryreport_list] ";

    private static Host list(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_inventoryreport_list");
        Taps.more(host, commands);
        return host;
    }

    private static String status(long id) {
        return Store.find("ococic_inventoryreport", id).getString("billstatus");
    }

    @Test
    void reportsOfMyChannelsByStatusTabAndSearch() throws Exception {
        // Together the expected lists are the first load of three reports, tab C with only 1953,
        // the C tab searched for 1951 with no rows, and tab A with 1951.
        Host host = list("tab tabap status_c", "search searchap 1951", "tab tabap status_a");
        assertShown(host, LIST + "list billlistap: 3 rows\n  0: 1951 INV-1951 A\n  1: 1952 INV-1952 B\n  2: 1953 INV-1953 C");
        assertShown(host, LIST + "list billlistap: 1 rows\n  0: 1953 INV-1953 C");
        assertShown(host, LIST + "list billlistap: 0 rows");
        assertShown(host, LIST + "list billlistap: 1 rows\n  0: 1951 INV-1951 A");
    }

    @Test
    void draftsOpenForEditingOthersForViewing() throws Exception {
        // Report 1951 in status A opens in EDIT; 1952 in status B opens in VIEW and its form is
        // put in VIEW status.
        Host host = list("listrow billlistap 0", "close", "listrow billlistap 1");
        assertShown(host, "[ocdma_inventoryreport] opened from ocdma_inventoryreport_list (Floating, EDIT) {\"billid\":1951}");
        assertShown(host, "[ocdma_inventoryreport] opened from ocdma_inventoryreport_list (Floating, VIEW) {\"billid\":1952}");
        assertShown(host, "[ocdma_inventoryreport] status VIEW");
    }

    @Test
    void newAndModifyOpenTheReport() throws Exception {
        // Modify acts on 1952, still selected after its form closed, and opens it in EDIT even
        // though its status is B.
        Host host = list("op new", "close", "listrow billlistap 1", "close", "op modify");
        assertShown(host, "[ocdma_inventoryreport] opened from ocdma_inventoryreport_list (Floating, ADDNEW) {}");
        assertShown(host, "[ocdma_inventoryreport] opened from ocdma_inventoryreport_list (Floating, EDIT) {\"billid\":1952}");
    }

    @Test
    void listOperationsRunOnTheSelectedReportAndShowTheirErrors() throws Exception {
        // Submit moves 1951 from A to B and the first audit from B to C; the second audit is
        // refused with an error naming the bill and its status C.
        Host host = list("listrow billlistap 0", "close", "op submit", "op audit", "op audit");
        assertShown(host, LIST + "list billlistap: 3 rows\n  0: 1951 INV-1951 B\n  1: 1952 INV-1952 B\n  2: 1953 INV-1953 C");
        assertEquals("C", status(1951));
        assertShown(host, LIST + "error: INV-1951：单据状态为 C，不能执行“audit”。");
    }
}
