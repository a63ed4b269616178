/*
 * Tests the mobile edit form of an inventory report, mostly on draft report 1951 opened from the
 * list with entry row 0 clicked. Tests cover defaults of a new report, item picking and the row
 * fields it fills, quantity steps and unit conversion, the type, warehouse and location pickers,
 * org following the report channel, save of changed, deleted and added rows, and one-click
 * reporting. Several tests change Store rows before running commands, so the expected values
 * depend on that fixture state.
 */
package kd.occ.ocdma.formplugin.channelinv;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class InventoryReportMobEditTest {

    private static final String RPT = "[ocdma_inventoryreport] ";

    /**
     * The first listed report is 1951 in status A, which opens in EDIT, so the draft tests can
     * change and save it.
     */
    private static Host draft(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_inventoryreport_list", "listrow billlistap 0", "rowclick entryentity 0");
        Taps.more(host, commands);
        return host;
    }

    /**
     * Reads row 0 from whichever view owns entryentity, since the top view can differ after
     * pickers close.
     */
    private static Object value(Host host, String field) {
        return host.viewOf("entryentity").getModel().getValue(field, 0);
    }

    @Test
    void aNewReportGetsANumberTypeDateAndMyFirstStorageChannel() throws Exception {
        Host host = Taps.run("open ocdma_inventoryreport_list", "op new");
        // The bill number must be INV-, eight digits, a hyphen and 0001, checked with a regex
        // because the digits are not fixed.
        assertTrue(host.log().stream().anyMatch(line -> line.matches("\\[ocdma_inventoryreport\\] billno = INV-\\d{8}-0001")));
        assertShown(host, RPT + "billtypeid = bos_billtype#1001(Inventory report)");
        assertShown(host, RPT + "reportchannelid = ocdbd_channel#14(Suzhou Store)");
        assertShown(host, RPT + "org = bos_org#100(East Sales Org)");
    }

    @Test
    void itemsNeedAReportChannelAndFillTheirRows() throws Exception {
        // A report opened directly with reportchannelid=11 still refuses item picking with the
        // select-channel error; a new report from the list gets channel 14 and fills owner,
        // warehouse, location and stock type for item 503.
        Host host = Taps.run("open ocdma_inventoryreport reportchannelid=11", "click itemselect_btn");
        assertShown(host, RPT + "error: 请先选择上报渠道");
        host = Taps.run("open ocdma_inventoryreport_list", "op new", "click itemselect_btn", "close [503]");
        assertShown(host, RPT + "ownerid[0] = ocdbd_channel#14(Suzhou Store)");
        assertShown(host, RPT + "warehouseid[0] = ococic_warehouse#1304(Suzhou WH)");
        assertShown(host, RPT + "locationid[0] = ococic_location#1353(S-01)");
        assertShown(host, RPT + "stocktypeid[0] = ococic_stocktype#1042808009622820864(Normal stock)");
    }

    @Test
    void pickedRowsKeepTheirLocations() throws Exception {
        Host host = Taps.run("open ocdma_inventoryreport_list", "op new", "click itemselect_btn", "close [501, 503]");
        // With items 501 and 503 picked, row 0 must keep location 1353.
        assertEquals(1353L, ((DynamicObject) value(host, "locationid")).getPkValue());
    }

    @Test
    void quantitiesStepAboveZeroAndConvertBothWays() throws Exception {
        // Row 0 starts at qty 2: add gives 3 with baseqty 30, ten base units each; three reduces
        // go 2, 1, then stay at 1, the floor.
        Host host = draft("click add", "click reduce", "click reduce", "click reduce");
        assertShown(host, RPT + "baseqty[0] = 30");
        assertEquals(0, ((java.math.BigDecimal) value(host, "qty")).compareTo(java.math.BigDecimal.ONE));
        // Auxiliary steps keep the same floor: add then two reduces leaves assistqty at 1.
        Taps.more(host, "click auxadd", "click auxreduce", "click auxreduce");
        assertEquals(0, ((java.math.BigDecimal) value(host, "assistqty")).compareTo(java.math.BigDecimal.ONE));
        // Setting assistqty to 5 converts back to baseqty 50.
        Taps.more(host, "set assistqty 5 0");
        assertShown(host, RPT + "baseqty[0] = 50");
    }

    @Test
    void pickersOfTypesWarehousesAndLocations() throws Exception {
        // Warehouse 1301 is not in the offered list, and setting it clears the row's location.
        Host host = draft("f7 billtypeid", "f7 warehouseid", "f7 locationid", "set warehouseid 1301 0");
        assertShown(host, RPT + "f7 billtypeid bos_billtype {}:\n  bos_billtype#1001(Inventory report)");
        assertShown(host, RPT + "f7 warehouseid ococic_warehouse {}:\n  ococic_warehouse#1304(Suzhou WH)");
        assertShown(host, RPT + "f7 locationid ococic_location {}:\n  ococic_location#1353(S-01)");
        assertShown(host, RPT + "locationid[0] = null");
        // Disabling every bill type must leave the type picker empty.
        Store.rows("bos_billtype").forEach(type -> type.set("enable", "0"));
        Taps.more(host, "f7 billtypeid");
        assertShown(host, RPT + "f7 billtypeid bos_billtype {}:");
    }

    @Test
    void aNewReportChannelBringsItsOrg() throws Exception {
        Host host = Taps.run();
        // Channel 12 loses its sales org before the report opens, so choosing it as the report
        // channel sets org to null.
        Store.find("ocdbd_channel", 12L).set("saleorg", null);
        Taps.more(host, "open ocdma_inventoryreport_list", "listrow billlistap 0", "set reportchannelid 12");
        assertShown(host, RPT + "org = null");
    }

    @Test
    void saveKeepsChangedRowsDropsDeletedOnesAndAddsNewOnes() throws Exception {
        // One add takes row 19511 from qty 2 to 3; the save must keep that row's id rather than
        // replace it.
        Host host = draft("click add", "set remark counted", "op save");
        assertShown(host, RPT + "success: 保存成功。");
        DynamicObject report = Store.find("ococic_inventoryreport", 1951L);
        assertEquals("counted", report.get("remark"));
        assertEquals(19511L, report.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        assertEquals(0, report.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty").compareTo(new java.math.BigDecimal(3)));
        // Deleting the old row and picking item 503 must leave one Teapot row after save.
        Taps.more(host, "click delete_btn", "click itemselect_btn", "close [503]", "op save");
        report = Store.find("ococic_inventoryreport", 1951L);
        assertEquals(1, report.getDynamicObjectCollection("entryentity").size());
        assertEquals("Teapot", report.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("itemid").get("name"));
        // Deleting the last row and saving must empty the stored entry collection.
        Taps.more(host, "rowclick entryentity 0", "click delete_btn", "op save");
        assertEquals(0, Store.find("ococic_inventoryreport", 1951L).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void oneClickReportSubmitsAuditsAndCloses() throws Exception {
        // One-click reporting takes draft 1951 straight to status C and closes the form.
        Host host = draft("op audit");
        assertEquals("C", Store.find("ococic_inventoryreport", 1951L).get("billstatus"));
        assertShown(host, RPT + "success: 一键上报成功。");
        assertShown(host, RPT + "closed");
    }
}
