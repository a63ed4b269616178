package kd.occ.ocdma.formplugin.order;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.cardentry.CardEntry;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class SaleOrderSignSNPluginTest {

    private static Host picker(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_deliveryconfirm", "listrow billlistap 0", "close", "op itemsign", "rowclick entryentity 1",
                "click selectsn_btn", "rowclick entryentity 0", "close", "click selectsn_btn");
        Taps.more(host, commands);
        return host;
    }

    @Test
    void theLinesShippedSerialsAreListedWithThePickedOnesTicked() throws Exception {
        Host host = picker();
        assertEquals(2, host.top().getModel().getEntryRowCount("entryentity"));
        assertEquals(1, ((CardEntry) host.top().getControl("entryentity")).getSelectRows().length);
        // Serial 14000000004 set to status 2 drops out of the list when the picker reopens. Only
        // the ticked row is left, so select all shows true.
        Store.find("ococic_snmainfile", 14000000004L).set("snstatus", "2");
        Taps.more(host, "close", "click selectsn_btn");
        assertEquals(1, host.top().getModel().getEntryRowCount("entryentity"));
        assertShown(host, "[ocdma_saleorder_sign_sn] selectall = true");
    }

    @Test
    void selectAllTicksAndClearsEveryRow() throws Exception {
        Host host = picker("set selectall true", "close");
        assertShown(host, "[ocdma_saleorder_sign_sn] returns [14000000003,14000000004]");
        // Reopening the picker and setting select all to true and then false clears every tick, so
        // close returns an empty list.
        Taps.more(host, "click selectsn_btn", "set selectall true", "set selectall false", "close");
        assertShown(host, "[ocdma_saleorder_sign_sn] returns []");
    }
}
