/*
 * Drives the sale-volume list form through scripted commands and checks both what it shows and
 * what it leaves in the store. Each test starts from list(), which opens the home page, runs the
 * operation that opens the list and then runs the test's own commands in the same session. The
 * assertions look for list rows, tips, messages and bill forms opened from the list. status()
 * reads a bill's billstatus back from the store by id. Every test relies on the same seeded bills:
 * 1201, 1202, 1203 and 1205.
 */
package kd.occ.ocdma.formplugin.salesvolume;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class SaleVolumeListPluginTest {

    /**
     * Prefix of the lines the list form itself shows. A bill opened from the list reports under
     * [ocdma_salevolume_add] instead.
     */
    private static final String LIST = "[ocdma_salevolume_list] ";

    /**
     * The test's commands run after the list is open, so "listrow billlistap 1" always means the
     * list's second row, which is bill 1203 in the seeded data.
     */
    private static Host list(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "op opensalevolumebill");
        Taps.more(host, commands);
        return host;
    }

    /**
     * Precondition: the bill must still be in the store. After a delete, Store.find gives null
     * (the delete test checks this), and getString would then be called on null.
     */
    private static String status(long id) {
        return Store.find("occbo_salevolume", id).getString("billstatus");
    }

    @Test
    void todaysBillsOfMyChannelsByTabSearchAndDates() throws Exception {
        // The list first shows 1201 (C), 1203 (A) and 1205 (B); the last column is the status that
        // status() reads. The tabs and the search for Li show subsets of these, such as 1203 and
        // 1205 or 1205 alone. Date span C widens the list to four rows by adding 1202.
        Host host = list("tab tabap b", "tab tabap c", "tab tabap a", "search billsearch Li", "search billsearch", "set billdatespan C");
        assertShown(host, LIST + "list billlistap: 3 rows\n  0: 1201 SV-1201 C\n  1: 1203 SV-1203 A\n  2: 1205 SV-1205 B");
        assertShown(host, LIST + "list billlistap: 2 rows\n  0: 1203 SV-1203 A\n  1: 1205 SV-1205 B");
        assertShown(host, LIST + "list billlistap: 1 rows\n  0: 1201 SV-1201 C");
        assertShown(host, LIST + "list billlistap: 1 rows\n  0: 1205 SV-1205 B");
        assertShown(host, LIST + "list billlistap: 4 rows\n  0: 1201 SV-1201 C\n  1: 1202 SV-1202 C\n  2: 1203 SV-1203 A\n  3: 1205 SV-1205 B");
    }

    @Test
    void newEditOnlyDraftsAndViewOpenTheBill() throws Exception {
        // "op new" opens the bill in ADDNEW with no parameters. Clicking row 1 opens 1203 in VIEW,
        // and "close" shuts it. btn_edit on that still-selected row opens 1203 in EDIT because its
        // status is A. Row 0 is 1201 with status C, so btn_edit there only gives the tip.
        Host host = list("op new", "close", "listrow billlistap 1", "close", "click btn_edit", "close", "listrow billlistap 0", "close", "click btn_edit");
        assertShown(host, "[ocdma_salevolume_add] opened from ocdma_salevolume_list (Floating, ADDNEW) {}");
        assertShown(host, "[ocdma_salevolume_add] opened from ocdma_salevolume_list (Floating, VIEW) {\"billid\":1203}");
        assertShown(host, "[ocdma_salevolume_add] opened from ocdma_salevolume_list (Floating, EDIT) {\"billid\":1203}");
        assertShown(host, LIST + "tip: 只能修改暂存的销量开单。");
    }

    @Test
    void oneClickEffectSubmitsAndAudits() throws Exception {
        // Row 1 is 1203 (A) and row 2 is 1205 (B). After btn_onebill, both bills end with status
        // C, whichever of these two statuses they started from.
        Host host = list("listrow billlistap 1", "close", "click btn_onebill", "listrow billlistap 2", "close", "click btn_onebill");
        assertEquals("C", status(1203));
        assertEquals("C", status(1205));
        assertShown(host, LIST + "message: 操作成功。");
    }

    @Test
    void deleteAsksAndTakesDraftsOnly() throws Exception {
        // Row 0 is 1201 (C), so deleting it only gives the tip. Row 1 is 1203 (A), so deleting it
        // first asks Yes/No. Answering Cancel keeps the bill at A, and only a later Yes removes it
        // from the store.
        Host host = list("listrow billlistap 0", "close", "click btn_delete", "listrow billlistap 1", "close", "click btn_delete", "confirm Cancel");
        assertShown(host, LIST + "tip: 只能删除暂存的销量开单。");
        assertShown(host, LIST + "confirm (YesNo): 是否删除选中销量开单？");
        assertEquals("A", status(1203));
        Taps.more(host, "click btn_delete", "confirm Yes");
        assertNull(Store.find("occbo_salevolume", 1203L));
    }

    @Test
    void withdrawTakesSubmittedBillsOnly() throws Exception {
        // Row 2 is 1205 (B). The first btn_unsubmit returns it to A. The second click on the same
        // row now meets status A, so it is refused with the tip.
        Host host = list("listrow billlistap 2", "close", "click btn_unsubmit", "click btn_unsubmit");
        assertShown(host, LIST + "success: 撤销成功");
        assertEquals("A", status(1205));
        assertShown(host, LIST + "tip: 只有已提交状态的订单才能撤销。");
    }

    @Test
    void closingAnEditedBillShowsTodayAgainButViewingChangesNothing() throws Exception {
        // Clicking a row and closing the bill keeps span A, which was set before. Adding a new
        // bill and closing it sets the span back to F.
        Host host = list("set billdatespan A", "listrow billlistap 0", "close");
        assertEquals("A", host.viewOf("billdatespan").getModel().getValue("billdatespan"));
        Taps.more(host, "op new", "close");
        assertEquals("F", host.viewOf("billdatespan").getModel().getValue("billdatespan"));
    }
}
