/*
 * Tests the serial-number picker of an out-bill row. picker() makes a new bill, picks item 503,
 * seeds row 0 with serial 14000000002 and the mulserialnumber map holding SN-0002, then opens the
 * picker, so every test starts with one serial already ticked. Tests type, scan, untick and
 * confirm serials and check the picker's map, its tips and what reaches the bill row.
 */
package kd.occ.ocdma.formplugin.channelinv;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.occ.ocdma.formplugin.Taps;

class ChannelOutBillSNPluginTest {

    private static final String SN = "[ocdma_channeloutbill_sn] ";

    /** The serial picker of a Teapot row already holding SN-0002. */
    private static Host picker(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_channeloutbill_list", "op new", "click btnselectitem", "close [503]", "set serialid 14000000002 0",
                "set mulserialnumber {\"SN-0002\":14000000002} 0", "click btnselectsn");
        Taps.more(host, commands);
        return host;
    }

    @Test
    void listsTheInStockSerialsOfTheItemAndTicksTheRowsOnes() throws Exception {
        Host host = picker();
        // Both in-stock serials of item 503 are listed, and index 1 is ticked because SN-0002 is
        // already in the row's map.
        assertShown(host, SN + "list billlistap: 2 rows\n  0: 14000000001 SN-0001\n  1: 14000000002 SN-0002");
        assertShown(host, SN + "list billlistap ticks [1]");
    }

    @Test
    void typedNumbersAreAddedOnceAndUnknownOnesRefused() throws Exception {
        // SN-0001 is typed twice, so the second entry must be refused as already ticked; SN-0004
        // is unknown and two spaces count as empty.
        Host host = picker("set snsearch SN-0001", "click btnconfirm", "set snsearch SN-0001", "click btnconfirm",
                "set snsearch SN-0004", "click btnconfirm", "set snsearch  ", "click btnconfirm");
        // The map keeps insertion order: the seeded SN-0002 first, then the added SN-0001.
        assertShown(host, SN + "mulserialnumber = {\"SN-0002\":14000000002,\"SN-0001\":14000000001}");
        assertShown(host, SN + "tip: 序列号【SN-0001】已勾选");
        assertShown(host, SN + "tip: 序列号【SN-0004】不存在或非在库状态。");
        assertShown(host, SN + "tip: 序列号不能为空");
    }

    @Test
    void anAppScanAsksToScanAgain() throws Exception {
        // The app scan of an in-stock serial asks to continue; after Yes, a WeChat scan of SN-0009
        // gets the not-in-stock tip.
        Host host = picker("event callappmethod scanQRCode {\"qrcode_str\":\"SN-0001\"}", "confirm Yes", "event wxscanqrcode scancode {\"value\":\"SN-0009\"}");
        assertShown(host, SN + "confirm (YesNo): 扫码成功，继续？");
        assertShown(host, SN + "tip: 序列号【SN-0009】不存在或非在库状态。");
    }

    @Test
    void aSerialIsRemovedFromTheMap() throws Exception {
        // Clicking the card panel of row 1, which is SN-0002, removes it and leaves an empty map.
        Host host = picker("listrow billlistap 1", "click cardflexpanelap");
        assertEquals("{}", host.top().getModel().getValue("mulserialnumber"));
    }

    @Test
    void confirmHandsTheTickedSerialsBack() throws Exception {
        // Selecting row 0 adds SN-0001, so two serials are returned and the bill row's qty becomes
        // 2, one per serial.
        Host host = picker("listrow billlistap 0", "click btnsave");
        assertShown(host, SN + "returns {\"SN-0002\":14000000002,\"SN-0001\":14000000001}");
        assertShown(host, "[ocdma_channeloutbill_add] qty[0] = 2");
    }
}
