/*
 * Tests the serial-number picker that is opened from an entry row of a new sale-volume bill.
 * picker() builds that state: it opens the list, adds a bill, closes the item picker opened by
 * selitem with item 503, selects entry row 0 and clicks btn_serial; the test's commands then run
 * in the picker. The tests check the listed serials of the item, the search on them, the refusal
 * of an unknown serial, and what comes back into the bill's serialno field.
 */
package kd.occ.ocdma.formplugin.salesvolume;

import static kd.occ.ocdma.formplugin.Taps.assertShown;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.occ.ocdma.formplugin.Taps;

class ScanQRCodeSNPluginTest {

    private static final String SN = "[ocdma_scanqrcode_sn] ";

    private static Host picker(String... commands) throws Exception {
        // Closing with [503] hands item 503 back to the new bill. The serial picker then shows
        // that item, as "ocdbd_iteminfo#503(Teapot)" in the first test.
        Host host = Taps.run("open ocdma_salevolume_list", "op new", "op selitem", "close [503]", "rowclick entryentity 0", "click btn_serial");
        Taps.more(host, commands);
        return host;
    }

    @Test
    void listsTheItemsInStockSerialsOfTheChannelAndSearches() throws Exception {
        // Two serials are listed for item 503, SN-0001 and SN-0002. Searching "0002" leaves one
        // row.
        Host host = picker("search searchtext 0002");
        assertShown(host, SN + "item = ocdbd_iteminfo#503(Teapot)");
        assertShown(host, SN + "list billlistap: 2 rows\n  0: 14000000001 SN-0001\n  1: 14000000002 SN-0002");
        assertShown(host, SN + "list billlistap: 1 rows\n  0: 14000000002 SN-0002");
    }

    @Test
    void confirmReturnsTheFirstTickedSerialOrNothing() throws Exception {
        // Confirming with no row ticked returns an empty map. Reopening the picker, ticking row 1
        // (SN-0002) and confirming writes SN-0002 into serialno of the bill's row 0.
        Host host = picker("click comfirm");
        assertShown(host, SN + "returns {}");
        Taps.more(host, "click btn_serial", "listrow billlistap 1", "click comfirm");
        assertShown(host, "[ocdma_salevolume_add] serialno[0] = SN-0002");
    }

    @Test
    void aScanReturnsTheSerialOrIsRefused() throws Exception {
        // Clicking scanqrcode sends the client a scanQRCode call with needResult 1. The app's
        // answer SN-0005 is not among the listed serials, so it is refused with a tip. A scancode
        // event on wxscanqrcode_sn with SN-0001 is taken and written back to the bill.
        Host host = picker("click scanqrcode", "event callappmethod scanqrcode {\"qrcode_str\":\"SN-0005\"}",
                "event wxscanqrcode_sn scancode {\"value\":\"SN-0001\"}");
        assertShown(host, SN + "client command callAPPApi [{\"args\":{\"needResult\":1},\"method\":\"scanQRCode\"}]");
        assertShown(host, SN + "tip: 商品序列号SN-0005不存在或非在库状态。");
        assertShown(host, "[ocdma_salevolume_add] serialno[0] = SN-0001");
    }
}
