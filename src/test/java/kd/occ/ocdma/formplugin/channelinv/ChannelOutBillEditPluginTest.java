/*
 * Drives the stock-out bill form through the Taps runner. It covers bills pushed from a valet
 * order on delivery confirmation, reopened stored bills, and the defaults and item rows of a new
 * bill. It also covers quantity stepping, serial and detail input, scanning, auxiliary properties,
 * channel changes, mandatory fields set by bill type, picker filters, save checks and stock-out.
 * Serials are picked from a list with listrow and btnsave rather than returned as a map on close.
 * Saved bills are found in Store by the id the form model holds after the save.
 */
package kd.occ.ocdma.formplugin.channelinv;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class ChannelOutBillEditPluginTest {

    /**
     * Prefix of every log line written by the stock-out edit form.
     */
    private static final String BILL = "[ocdma_channeloutbill_add] ";

    /**
     * Adds two rows from the item picker before the test's own commands.
     */
    private static Host newBill(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_channeloutbill_list", "op new", "click btnselectitem", "close [501, 503]");
        Taps.more(host, commands);
        return host;
    }

    private static Object value(Host host, String field, int row) {
        return host.viewOf("billentry").getModel().getValue(field, row);
    }

    /**
     * Reads the head id from the model, so it is meant for use after a save has run.
     */
    private static DynamicObject savedBill(Host host) {
        return Store.find("ococic_channeloutbill", host.viewOf("billentry").getModel().getValue("id"));
    }

    /**
     * Valet order row 3 is pushed as three entries, and serials are picked for entries 1 and 2
     * from rows 0 and 1 of the serial list. Each entry must keep its own serial quantity and
     * serial: entry 2 stores quantity 1 and serial 14000000002.
     */
    @Test
    void aPushedOrderKeepsEachSubRowWithItsSerialQuantityAndSerials() throws Exception {
        Host host = Taps.run("open ocdma_valetorder_list", "listrow billlistap 3", "close", "op confirmdelivery",
                "rowclick billentry 1", "click btnselectsn", "listrow billlistap 0", "click btnsave",
                "rowclick billentry 2", "click btnselectsn", "listrow billlistap 1", "click btnsave", "op save");
        assertShown(host, BILL + "serialqty[2] = 1");
        DynamicObjectCollection entries = savedBill(host).getDynamicObjectCollection("billentry");
        assertEquals(3, entries.size());
        assertEquals("1", entries.get(2).getBigDecimal("snquantity").toPlainString());
        assertEquals(14000000002L, entries.get(2).getDynamicObjectCollection("chnloutbill_sn").get(0).get("serialid_id"));
    }

    /**
     * Stored fields appear under the form's names; for example, the stored quantity of list row
     * 2's bill shows as qty[0] = 5.
     */
    @Test
    void openingAStoredBillMapsItsFieldsToThePage() throws Exception {
        Host host = Taps.run("open ocdma_channeloutbill_list", "listrow billlistap 2");
        assertShown(host, BILL + "qty[0] = 5");
        assertShown(host, BILL + "warehouse[0] = ococic_warehouse#1301(Hangzhou Main WH)");
        assertShown(host, BILL + "materialid[0] = bd_material#601(Green Tea)");
    }

    /**
     * New bills default to out channel 11 and currency 1.
     */
    @Test
    void aNewBillTakesMyChannelAndItsOrg() throws Exception {
        Host host = Taps.run("open ocdma_channeloutbill_list", "op new");
        assertShown(host, BILL + "outchannelid = ocdbd_channel#11(Hangzhou Store)");
        assertShown(host, BILL + "currencyid = bd_currency#1(CNY)");
    }

    /**
     * Pushed rows carry their source entry id, and the head is flagged ispush. After row 0's
     * quantity is set to 2 and entry 1 is deleted, the save stores one entry with base quantity 20
     * and the order's bill number and price.
     */
    @Test
    void aConfirmedOrderIsPushedIntoTheBillAndSavedWithItsLinks() throws Exception {
        Host host = Taps.run("open ocdma_valetorder_list", "listrow billlistap 0", "close", "op confirmdelivery");
        assertShown(host, BILL + "srcbillentryid[1] = 111102");
        assertShown(host, BILL + "ispush = true");
        Taps.more(host, "set qty 2 0", "delrow billentry 1", "op save");
        DynamicObject bill = savedBill(host);
        assertEquals(1, bill.getDynamicObjectCollection("billentry").size());
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals("2", entry.getBigDecimal("quantity").toPlainString());
        assertEquals("20", entry.getBigDecimal("basequantity").toPlainString());
        assertEquals("SO-1111", entry.get("srcbillnumber"));
        assertEquals("88.5", entry.getBigDecimal("price").toPlainString());
    }

    /**
     * New rows default to warehouse 1302, and the owner is out channel 11.
     */
    @Test
    void selectedItemsGetRowsInTheReturnWarehouse() throws Exception {
        Host host = newBill();
        assertShown(host, BILL + "warehouse[0] = ococic_warehouse#1302(Hangzhou Return WH)");
        assertShown(host, BILL + "ownerid[1] = ocdbd_channel#11(Hangzhou Store)");
        assertShown(host, BILL + "serialunit[1] = bd_measureunits#52(Piece)");
    }

    /**
     * Add followed by three reduces would give -1, yet 0 is asserted, so reduce stops at zero.
     */
    @Test
    void quantityStepsAndConverts() throws Exception {
        Host host = newBill("rowclick billentry 0", "click add", "click reduce", "click reduce", "click reduce");
        assertShown(host, BILL + "baseqty[0] = 20");
        assertEquals("0", value(host, "qty", 0).toString());
    }

    /**
     * A serial set on row 1 fills that row's location 1351 and its keeper type.
     */
    @Test
    void aSerialFillsItsStockPlace() throws Exception {
        Host host = newBill("set serialid 14000000002 1");
        assertShown(host, BILL + "locationid[1] = ococic_location#1351(A-01)");
        assertShown(host, BILL + "keepertype[1] = ocdbd_channel");
    }

    /**
     * The returned lot number and produce date land on the clicked row 1.
     */
    @Test
    void moreDetailsComeBackToTheRow() throws Exception {
        Host host = newBill("rowclick billentry 1",
                "click btnmore", "close {\"lotnumber\":\"L-7\",\"producedate\":\"2026-03-04 00:00:00\",\"warehouse\":1301}");
        assertShown(host, BILL + "lotnumber[1] = L-7");
        assertShown(host, BILL + "producedate[1] = 2026-03-04 00:00:00");
    }

    /**
     * The first scan creates row 0 with no auxiliary property. A second scan by the other route
     * joins that row, and SN-0003 is refused as missing or not in stock. The second half starts
     * from a fresh store, turns serial control off for item 503 and gives serial 14000000001
     * auxiliary property 2090 before the form opens. The row made by scanning SN-0001 then takes
     * 2090.
     */
    @Test
    void scansAddInStockSerialsOnlyAndTheNewRowTakesTheSerialsAuxiliaryProperty() throws Exception {
        Host host = Taps.run("open ocdma_channeloutbill_list", "op new", "event wxscanqrcode scancode {\"value\":\"SN-0001\"}");
        assertShown(host, BILL + "serialnumber[0] = SN-0001");
        assertNull(value(host, "auxptyid", 0));
        Taps.more(host, "event callappmethod scanqrcode {\"qrcode_str\":\"SN-0002\"}", "confirm No", "event wxscanqrcode scancode {\"value\":\"SN-0003\"}");
        assertShown(host, BILL + "mulserialnumber[0] = {\"SN-0002\":14000000002,\"SN-0001\":14000000001}");
        assertTrue(host.log().stream().anyMatch(line -> line.startsWith(BILL + "tip: 序列号【SN-0003】不存在或非在库状态")));
        host = Taps.run();
        Store.find("ocdbd_iteminfo", 503L).set("enableserial", false);
        Store.find("ococic_snmainfile", 14000000001L).set("auxptyid", Store.find("ocdbd_auxptyvalue", 2090L));
        Taps.more(host, "open ocdma_channeloutbill_list", "op new", "event wxscanqrcode scancode {\"value\":\"SN-0001\"}");
        assertEquals(2090L, ((DynamicObject) value(host, "auxptyid", 0)).getPkValue());
    }

    /**
     * An auxiliary property set after clicking row 0 is stored on row 0.
     */
    @Test
    void auxiliaryPropertyGoesToTheCurrentRow() throws Exception {
        Host host = newBill("rowclick billentry 0", "set $$auxptyid__size L");
        assertEquals("L", ((DynamicObject) value(host, "auxptyid", 0)).get("size"));
    }

    /**
     * Switching the out channel from 11 to 12 empties the entry and reports this in a tip.
     */
    @Test
    void changingTheChannelClearsTheRows() throws Exception {
        Host host = newBill("set outchannelid 12");
        assertShown(host, BILL + "tip: 出库渠道发生变更，已清空商品明细。");
        assertEquals(0, host.viewOf("billentry").getModel().getEntryRowCount("billentry"));
    }

    /**
     * Bill type 1028196345158206464 makes orderchannelid mandatory. The sublist check shows that
     * switching to 2101 logs it as optional again, after that switch.
     */
    @Test
    void theSaleStockOutTypeMakesTheOrderChannelMandatory() throws Exception {
        Host host = newBill("set billtypeid 1028196345158206464");
        assertShown(host, BILL + "mustinput orderchannelid = true");
        int before = host.log().size();
        Taps.more(host, "set billtypeid 2101");
        assertTrue(host.log().subList(before, host.log().size()).contains(BILL + "mustinput orderchannelid = false"));
    }

    /**
     * The pickers follow the out channel, so the order channel picker offers only 12. With the out
     * channel cleared, the order channel picker asks for it and the sales org picker is cancelled.
     */
    @Test
    void pickersFollowTheOutChannel() throws Exception {
        Host host = newBill("f7 outchannelid", "f7 warehouse", "f7 orderchannelid", "f7 saleorg", "set outchannelid null", "f7 orderchannelid", "f7 saleorg");
        assertShown(host, BILL + "f7 outchannelid ocdbd_channel {}:\n  ocdbd_channel#11(Hangzhou Store)\n  ocdbd_channel#12(Ningbo Store)");
        assertShown(host, BILL + "f7 warehouse ococic_warehouse {}:\n  ococic_warehouse#1301(Hangzhou Main WH)\n  ococic_warehouse#1302(Hangzhou Return WH)");
        assertShown(host, BILL + "f7 orderchannelid ocdbd_channel {}:\n  ocdbd_channel#12(Ningbo Store)");
        assertShown(host, BILL + "message: 请先选择出库渠道。");
        assertShown(host, BILL + "f7 saleorg cancelled");
    }

    /**
     * The first save fails on row 2 (index 1), which is checked only by the tip's prefix. After
     * one serial is picked there, the save stores a draft whose entry 1 has one serial sub-row.
     */
    @Test
    void saveChecksRowsAndWritesTheBill() throws Exception {
        Host host = newBill("op save");
        assertTrue(host.log().stream().anyMatch(line -> line.startsWith(BILL + "tip: 第2行")));
        Taps.more(host, "rowclick billentry 1", "click btnselectsn", "listrow billlistap 0", "click btnsave", "op save");
        DynamicObject bill = savedBill(host);
        assertEquals("A", bill.get("billstatus"));
        assertEquals(1, bill.getDynamicObjectCollection("billentry").get(1).getDynamicObjectCollection("chnloutbill_sn").size());
    }

    /**
     * "op outstock" must save the bill and bring it to status C. Demo bill 1801, opened from list
     * row 0 for edit with a zero quantity, is refused with the row tip and stays at A.
     */
    @Test
    void stockOutSavesSubmitsAndAudits() throws Exception {
        Host host = Taps.run("open ocdma_channeloutbill_list", "op new", "click btnselectitem", "close [501]", "op outstock");
        assertShown(host, BILL + "billstatus = C");
        assertEquals("C", savedBill(host).get("billstatus"));
        host = Taps.run("open ocdma_channeloutbill_list", "listrow billlistap 0", "close", "click btnedit", "set qty 0 0", "op outstock");
        assertShown(host, BILL + "tip: 第1行商品数量不能为0。");
        assertEquals("A", Store.find("ococic_channeloutbill", 1801L).get("billstatus"));
    }
}
