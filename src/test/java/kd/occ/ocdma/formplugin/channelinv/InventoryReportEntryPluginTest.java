/*
 * Tests the detail form of an inventory report row, opened from the first report in the list by
 * clicking entry row 0 and its more-info button. Checks cover the shown values and picture, the
 * lot lookup from a typed lot number, the auxiliary property and that confirming writes the edited
 * fields into the report's row 0 and closes the detail form.
 */
package kd.occ.ocdma.formplugin.channelinv;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.occ.ocdma.formplugin.Taps;

class InventoryReportEntryPluginTest {

    private static final String ENTRY = "[ocdma_inventoryrepentry] ";

    private static Host detail(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_inventoryreport_list", "listrow billlistap 0", "rowclick entryentity 0", "click moreinfo_btn");
        Taps.more(host, commands);
        return host;
    }

    @Test
    void theRowsValuesAndItsPictureAreShown() throws Exception {
        Host host = detail();
        assertShown(host, ENTRY + "keeperid = ocdbd_channel#14(Suzhou Store)");
        assertShown(host, ENTRY + "qty = 2.0");
        // The picture path is built from item number I501.
        assertShown(host, ENTRY + "image imageap = /images/img/I501.png");
    }

    @Test
    void aLotNumberBringsTheEnabledLotsDates() throws Exception {
        // LOT-01 matches lot 1901 and brings its expiry date; LOT-02 then finds no lot and clears
        // lotnumberid.
        Host host = detail("set lotnumber LOT-01");
        assertShown(host, ENTRY + "lotnumberid = ococic_lot#1901(LOT-01)");
        assertShown(host, ENTRY + "expiredate = 2027-10-01 00:00:00");
        Taps.more(host, "set lotnumber LOT-02");
        assertShown(host, ENTRY + "lotnumberid = null");
    }

    @Test
    void auxiliaryPropertyIsStored() throws Exception {
        Host host = detail("set $$auxptyid__color red");
        assertTrue(host.log().stream().anyMatch(line -> line.startsWith(ENTRY + "auxptyid = ocdbd_auxptyvalue#")));
    }

    @Test
    void confirmWritesStraightIntoTheReportsRow() throws Exception {
        // After confirm closes the detail form, host.top() is the report itself, whose row 0 must
        // now hold lot 1901 and owner type bd_supplier.
        Host host = detail("set lotnumber LOT-01", "set ownertype bd_supplier", "op confirm");
        assertShown(host, ENTRY + "closed");
        DynamicObject lot = (DynamicObject) host.top().getModel().getValue("lotnumberid", 0);
        assertEquals(1901L, lot.getPkValue());
        assertEquals("bd_supplier", host.top().getModel().getValue("ownertype", 0));
    }
}
