/*
 * Drives the stock-in bill list reached from the home page. It covers filtering by tab, search and
 * date range, and opening bills for view, edit or creation. It also covers the delete, one-click
 * stock-in and withdraw buttons together with their status checks. Each test starts from fresh
 * demo data through the list helper and reads results from the logged list contents and tips, or
 * from bill statuses in Store. A row is selected by opening it with listrow and closing the
 * viewer, after which the buttons act on that row.
 */
package kd.occ.ocdma.formplugin.channelinv;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class ChannelInBillListPluginTest {

    /**
     * The home page operation opens the list, and the test's commands then run on it.
     */
    private static Host list(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "op openinstockserivce");
        Taps.more(host, commands);
        return host;
    }

    /**
     * Reads the stored status, so a button's effect is checked in Store and not only on screen.
     */
    private static String status(long id) {
        return Store.find("ococic_channelinbill", id).getString("billstatus");
    }

    /**
     * The default view lists bills 1501 to 1503. Bill 1504 appears only after the all tab and date
     * span C are chosen, and an explicit 2020 date range empties the list. Each tab and the search
     * narrow the list to a single bill.
     */
    @Test
    void listsTodaysBillsOfMyChannelsByTabSearchAndDates() throws Exception {
        Host host = list();
        assertShown(host, "[ocdma_channelinbill_list] list billlistap: 3 rows\n  0: 1501 CIN-1501 A\n  1: 1502 CIN-1502 B\n  2: 1503 CIN-1503 C");
        Taps.more(host, "tab tabap d", "search ordersearch Black", "search ordersearch", "tab tabap c");
        assertShown(host, "[ocdma_channelinbill_list] list billlistap: 1 rows\n  0: 1502 CIN-1502 B");
        assertShown(host, "[ocdma_channelinbill_list] list billlistap: 1 rows\n  0: 1503 CIN-1503 C");
        Taps.more(host, "tab tabap tp_all", "set inbilldatespan C");
        assertShown(host, "[ocdma_channelinbill_list] list billlistap: 4 rows\n  0: 1501 CIN-1501 A\n  1: 1502 CIN-1502 B\n  2: 1503 CIN-1503 C\n  3: 1504 CIN-1504 A");
        Taps.more(host, "set startdate 2020-01-01", "set enddate 2020-01-31");
        assertShown(host, "[ocdma_channelinbill_list] list billlistap: 0 rows");
    }

    /**
     * The add form opens floating in ADDNEW mode with no parameters. The second log line after
     * close must be a refreshed list of three rows.
     */
    @Test
    void newOpensAnEmptyBillAndClosingRefreshes() throws Exception {
        Host host = list("op new");
        assertShown(host, "[ocdma_channelinbill_add] opened from ocdma_channelinbill_list (Floating, ADDNEW) {}");
        int shown = host.log().size();
        Taps.more(host, "close");
        assertEquals("[ocdma_channelinbill_list] list billlistap: 3 rows", host.log().get(shown + 1).split("\n")[0]);
    }

    /**
     * Opening a row shows it in VIEW mode, and btnedit on that draft opens it in EDIT mode with
     * the same billid. Editing the submitted bill 1502 on row 1 is refused.
     */
    @Test
    void onlyDraftsAreEditedAndRowsOpenForViewing() throws Exception {
        Host host = list("listrow billlistap 0", "close", "click btnedit");
        assertShown(host, "[ocdma_channelinbill_add] opened from ocdma_channelinbill_list (Floating, VIEW) {\"billid\":1501}");
        assertShown(host, "[ocdma_channelinbill_add] opened from ocdma_channelinbill_list (Floating, EDIT) {\"billid\":1501}");
        Taps.more(host, "close", "listrow billlistap 1", "close", "click btnedit");
        assertShown(host, "[ocdma_channelinbill_list] tip: 只能修改暂存的订单。");
    }

    /**
     * Only Yes deletes: after No and Cancel, bill 1501 is still stored with status A. Once it is
     * gone, list row 0 holds a bill that is not a draft, and deleting it is refused.
     */
    @Test
    void deleteAsksFirstAndTakesDraftsOnly() throws Exception {
        Host host = list("listrow billlistap 0", "close", "click btndelete", "confirm No", "click btndelete", "confirm Cancel");
        assertShown(host, "[ocdma_channelinbill_list] confirm (YesNo): 是否删除选中订单？");
        assertEquals("A", status(1501));
        Taps.more(host, "click btndelete", "confirm Yes");
        assertNull(Store.find("ococic_channelinbill", 1501L));
        Taps.more(host, "listrow billlistap 0", "close", "click btndelete");
        assertShown(host, "[ocdma_channelinbill_list] tip: 只能删除暂存的订单。");
    }

    /**
     * Draft 1501 and submitted 1502 both end at status C, and a further click on 1502 is refused.
     * A bill forced into the unknown status X, reached through the all tab, fails with a tip that
     * names that status.
     */
    @Test
    void oneClickStockInSubmitsAndAuditsDraftsAndAuditsSubmitted() throws Exception {
        Host host = list("listrow billlistap 0", "close", "click btninstock", "listrow billlistap 1", "close", "click btninstock");
        assertEquals("C", status(1501));
        assertEquals("C", status(1502));
        Taps.more(host, "click btninstock");
        assertShown(host, "[ocdma_channelinbill_list] tip: 只能一键入库【待完成】的订单。");
        Store.find("ococic_channelinbill", 1501L).set("billstatus", "X");
        Taps.more(host, "tab tabap tp_all", "listrow billlistap 0", "close", "click btninstock");
        assertShown(host, "[ocdma_channelinbill_list] tip: 入库失败：订单状态【X】不合法。");
    }

    /**
     * Withdrawing submitted bill 1502 returns it to status A, and a second click on the same bill
     * is refused.
     */
    @Test
    void withdrawTakesSubmittedBillsOnly() throws Exception {
        Host host = list("listrow billlistap 1", "close", "click btnunsubmit");
        assertShown(host, "[ocdma_channelinbill_list] success: 撤销成功");
        assertEquals("A", status(1502));
        Taps.more(host, "click btnunsubmit");
        assertShown(host, "[ocdma_channelinbill_list] tip: 只有已提交状态的订单才能撤销。");
    }

    /**
     * With no row selected, edit and delete each give their own status tip. Stock-in and withdraw
     * each give the select-a-row tip, so that tip is logged exactly twice.
     */
    @Test
    void withNoRowSelectedTheButtonsTip() throws Exception {
        Host host = list("click btnedit", "click btndelete", "click btninstock", "click btnunsubmit");
        assertShown(host, "[ocdma_channelinbill_list] tip: 只能修改暂存的订单。");
        assertShown(host, "[ocdma_channelinbill_list] tip: 只能删除暂存的订单。");
        assertEquals(2, host.log().stream().filter("[ocdma_channelinbill_list] tip: 请选中数据行。"::equals).count());
    }
}
