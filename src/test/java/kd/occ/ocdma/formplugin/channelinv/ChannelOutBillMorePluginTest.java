/*
 * Tests the per-row details form of an out bill, reached by editing the first listed bill,
 * clicking its first entry row and pressing the more button. Checks cover the values it shows, its
 * warehouse and location pickers, the auxiliary property and the map it returns to
 * ocdma_channeloutbill_add on save.
 */
package kd.occ.ocdma.formplugin.channelinv;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.occ.ocdma.formplugin.Taps;

class ChannelOutBillMorePluginTest {

    private static final String MORE = "[ocdma_channeloutbill_more] ";

    private static Host more(String... commands) throws Exception {
        // Every test starts in the details form of row 0 of bill 1801, which holds warehouse 1301,
        // location 1351 and qty 2.
        Host host = Taps.run("open ocdma_channeloutbill_list", "listrow billlistap 0", "close", "click btnedit", "rowclick billentry 0", "click btnmore");
        Taps.more(host, commands);
        return host;
    }

    @Test
    void theRowsDetailsAreShown() throws Exception {
        Host host = more();
        assertShown(host, MORE + "warehouse = ococic_warehouse#1301(Hangzhou Main WH)");
        assertShown(host, MORE + "locationid = ococic_location#1351(A-01)");
        assertShown(host, MORE + "qty = 2");
    }

    @Test
    void warehousesOfTheChannelAndTheirLocationsWithTheDefaultOne() throws Exception {
        // Moving to warehouse 1302 clears the location and its picker then offers nothing; moving
        // back to 1301 fills in A-01 as the default location again.
        Host host = more("f7 warehouse", "set warehouse 1302", "f7 locationid", "set warehouse 1301");
        assertShown(host, MORE + "f7 warehouse ococic_warehouse {}:\n  ococic_warehouse#1301(Hangzhou Main WH)\n  ococic_warehouse#1302(Hangzhou Return WH)");
        assertShown(host, MORE + "locationid = null");
        assertShown(host, MORE + "f7 locationid ococic_location {}:");
        assertShown(host, MORE + "locationid = ococic_location#1351(A-01)");
    }

    @Test
    void auxiliaryPropertyIsStored() throws Exception {
        Host host = more("set $$auxptyid__color red");
        // Only the prefix is checked because the auxiliary value's id is not fixed by the test.
        assertTrue(host.log().stream().anyMatch(line -> line.startsWith(MORE + "auxptyid = ocdbd_auxptyvalue#")));
    }

    @Test
    void saveHandsTheDetailsBackAsIds() throws Exception {
        Host host = more("set lotnumber L-1", "set producedate 2026-05-06", "click btnsave");
        // The returned map holds the warehouse as the bare id 1301, the produce date with a
        // midnight time added and an unset expiry date as an empty string.
        assertTrue(host.log().stream().anyMatch(line -> line.startsWith(MORE + "returns {") && line.contains("\"producedate\":\"2026-05-06 00:00:00\"")
                && line.contains("\"warehouse\":1301") && line.contains("\"expirydate\":\"\"")));
        // The typed lot number is written back into row 0 of the bill form.
        assertShown(host, "[ocdma_channeloutbill_add] lotnumber[0] = L-1");
    }
}
