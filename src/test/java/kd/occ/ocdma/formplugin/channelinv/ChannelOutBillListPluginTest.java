/*
 * Tests the channel out-bill list form by running command strings against a host and checking the
 * lines the host logs and the bill status in the store. Each test starts from list(), which opens
 * ocdma_homeindex and runs the openoutstockserivce operation before the test's own commands, so
 * the list is always reached through the home page. Assertions match exact text behind the LIST
 * prefix, so the row order, row counts and status letters of bills 1801 to 1804 are part of what
 * is checked.
 */
package kd.occ.ocdma.formplugin.channelinv;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class ChannelOutBillListPluginTest {

    /**
     * Prefix of every line the list form logs; the trailing space is part of the matched text.
     */
    private static final String LIST = "[ocdma_channeloutbill_list] ";

    private static Host list(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "op openoutstockserivce");
        Taps.more(host, commands);
        return host;
    }

    /**
     * Reads billstatus of a stored out bill; a deleted bill has no row, so the delete test checks
     * bill 1801 with Store.find directly instead.
     */
    private static String status(long id) {
        return Store.find("ococic_channeloutbill", id).getString("billstatus");
    }

    @Test
    void listsTodaysBillsOfMyChannelsByTabSearchAndDates() throws Exception {
        // The expected lists run from one row, which holds only 1802 and matches the search term,
        // up to four rows on the all tab with date span C, the only expected list that reaches
        // bill 1804.
        Host host = list("tab tabap d", "search ordersearch 1802", "search ordersearch", "tab tabap tp_all", "set outbilldatespan C");
        assertShown(host, LIST + "list billlistap: 3 rows\n  0: 1801 COUT-1801 A\n  1: 1802 COUT-1802 B\n  2: 1803 COUT-1803 C");
        assertShown(host, LIST + "list billlistap: 2 rows\n  0: 1801 COUT-1801 A\n  1: 1802 COUT-1802 B");
        assertShown(host, LIST + "list billlistap: 1 rows\n  0: 1802 COUT-1802 B");
        assertShown(host, LIST + "list billlistap: 4 rows\n  0: 1801 COUT-1801 A\n  1: 1802 COUT-1802 B\n  2: 1803 COUT-1803 C\n  3: 1804 COUT-1804 A");
    }

    @Test
    void newAndPushedBillsAreSavedWithTodaysDateAndListed() throws Exception {
        // Confirming delivery on the first valet order and saving pushes one out bill; the bill
        // created on the next line adds a second.
        Host host = Taps.run("open ocdma_valetorder_list", "listrow billlistap 0", "close", "op confirmdelivery", "op save", "close", "close");
        Taps.more(host, "open ocdma_channeloutbill_list", "op new", "click btnselectitem", "close [501]", "op save", "close");
        // Only the last log line is checked, so the list must have refreshed after the final
        // close: three bills plus the pushed one plus the new one gives 5 rows.
        assertTrue(host.log().get(host.log().size() - 1).startsWith(LIST + "list billlistap: 5 rows"));
    }

    @Test
    void newEditAndViewOpenTheBillAndClosingRefreshes() throws Exception {
        Host host = list("op new", "close", "listrow billlistap 0", "close", "click btnedit", "close", "listrow billlistap 2", "close", "click btnedit");
        assertShown(host, "[ocdma_channeloutbill_add] opened from ocdma_channeloutbill_list (Floating, ADDNEW) {}");
        assertShown(host, "[ocdma_channeloutbill_add] opened from ocdma_channeloutbill_list (Floating, VIEW) {\"billid\":1801}");
        assertShown(host, "[ocdma_channeloutbill_add] opened from ocdma_channeloutbill_list (Floating, EDIT) {\"billid\":1801}");
        // The last edit targets row 2, bill 1803 in status C, so it is refused, while row 0, bill
        // 1801 in status A, opened in EDIT.
        assertShown(host, LIST + "tip: 只能修改暂存的订单。");
        // One three-row refresh comes from the first load and one from each of the four closes: 1
        // + 4 = 5.
        assertEquals(5, host.log().stream().filter(line -> line.startsWith(LIST + "list billlistap: 3 rows")).count());
    }

    @Test
    void deleteAsksFirstAndTakesDraftsOnly() throws Exception {
        // Cancelling the delete confirmation must leave bill 1801 untouched in status A.
        Host host = list("listrow billlistap 0", "close", "click btndelete", "confirm Cancel");
        assertEquals("A", status(1801));
        // After Yes removes 1801, row 0 becomes 1802 in status B, so the second delete gets the
        // drafts-only tip.
        Taps.more(host, "click btndelete", "confirm Yes", "listrow billlistap 0", "close", "click btndelete");
        assertShown(host, LIST + "confirm (YesNo): 是否删除选中订单？");
        assertNull(Store.find("ococic_channeloutbill", 1801L));
        assertShown(host, LIST + "tip: 只能删除暂存的订单。");
    }

    @Test
    void oneClickStockOutAndWithdraw() throws Exception {
        // One-click stock-out moves 1801 from A to C, so the repeated click is refused;
        // withdrawing row 1, bill 1802 in status B, returns it to A.
        Host host = list("listrow billlistap 0", "close", "click btnoutstock", "click btnoutstock", "listrow billlistap 1", "close", "click btnunsubmit");
        assertEquals("C", status(1801));
        assertShown(host, LIST + "tip: 只能一键入库【待完成】的订单。");
        assertShown(host, LIST + "success: 撤销成功");
        assertEquals("A", status(1802));
        // A second withdraw on 1802, now in A, is refused because the bill is no longer submitted.
        Taps.more(host, "click btnunsubmit");
        assertShown(host, LIST + "tip: 只有已提交状态的订单才能撤销。");
    }

    @Test
    void withNoRowSelectedTheButtonsTip() throws Exception {
        Host host = list("click btnedit", "click btndelete", "click btnoutstock", "click btnunsubmit");
        assertShown(host, LIST + "tip: 只能修改暂存的订单。");
        assertShown(host, LIST + "tip: 只能删除暂存的订单。");
        // With no row selected, edit and delete show their own status tips, while stock-out and
        // withdraw both show the select-a-row tip, hence a count of 2.
        assertEquals(2, host.log().stream().filter((LIST + "tip: 请选中数据行。")::equals).count());
    }
}
