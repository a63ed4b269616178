/*
 * Drives the stock-in bill form end to end through the Taps runner, one scenario per test. The
 * scenarios cover loading a stored bill, the defaults of a new one, item and serial selection,
 * quantity stepping, scanning, extra details, auxiliary properties, picker filters, save checks
 * and stock-in. Each test starts from a fresh store with demo data, issues commands as taps, and
 * then checks exact log lines through assertShown or reads values from the billentry view's model
 * and from Store. Row indexes in commands start at zero, while row numbers inside tips start at
 * one.
 */
package kd.occ.ocdma.formplugin.channelinv;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class ChannelInBillEditPluginTest {

    /**
     * Log lines from the edit form begin with its bracketed form key and a space, so each expected
     * line is this prefix followed by "field = value" or "tip: ...".
     */
    private static final String BILL = "[ocdma_channelinbill_add] ";

    /** A new bill from the stock-in list with one Green Tea row and one Teapot row. */
    private static Host newBill(String... commands) throws Exception {
        // "close [501, 503]" answers the item picker with those two ids, so rows 0 and 1 follow
        // that order. The caller's commands run only after both rows exist.
        Host host = Taps.run("open ocdma_channelinbill_list", "op new", "click btnselectitem", "close [501, 503]");
        Taps.more(host, commands);
        return host;
    }

    /**
     * Reads a row value straight from the form model, for checks that compare the value as an
     * object or by its text rather than by a log line.
     */
    private static Object row(Host host, String field, int row) {
        return host.viewOf("billentry").getModel().getValue(field, row);
    }

    /**
     * Stored bill 1503 is edited in Store after the host starts but before the list opens, so the
     * form must load the new remark and the added serial sub-row from storage; list row 2 is bill
     * 1503. The serial appears twice: as a JSON map from serial number to serial record id, and as
     * plain text in viewserialnumber.
     */
    @Test
    void openingABillLoadsItsHeadRowsSerialsAndExtensionFields() throws Exception {
        Host host = Taps.run();
        DynamicObject bill = Store.find("ococic_channelinbill", 1503L);
        bill.set("remark", "urgent");
        DynamicObject serial = bill.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("subentryentity").addNew();
        serial.set("id", 9001L);
        serial.set("serialnumber", "SN-X");
        serial.set("serialid", Store.find("ococic_snmainfile", 14000000003L));
        Taps.more(host, "open ocdma_channelinbill_list", "listrow billlistap 2");
        assertShown(host, BILL + "billno = CIN-1503");
        assertShown(host, BILL + "remark = urgent");
        assertShown(host, BILL + "qty[0] = 4");
        assertShown(host, BILL + "mulserialnumber[0] = {\"SN-X\":14000000003}");
        assertShown(host, BILL + "viewserialnumber = SN-X");
    }

    /**
     * Only "op new" runs, so every asserted value, including status A, comes from the defaults
     * filled for the logged-in user.
     */
    @Test
    void aNewBillTakesMyChannelItsOrgAndCurrency() throws Exception {
        Host host = Taps.run("open ocdma_channelinbill_list", "op new");
        assertShown(host, BILL + "inchannelid = ocdbd_channel#11(Hangzhou Store)");
        assertShown(host, BILL + "saleorg = bos_org#100(East Sales Org)");
        assertShown(host, BILL + "settlecurrencyid = bd_currency#1(CNY)");
        assertShown(host, BILL + "billstatus = A");
    }

    /**
     * The picker is logged as opened with the candidate ids and an empty selection, and as a form
     * the app does not hold, so the test answers it with "close". Clearing itemid on row 0 must
     * also clear that row's materialid.
     */
    @Test
    void selectedItemsGetRowsInTheDefaultDeliveryWarehouse() throws Exception {
        Host host = newBill();
        assertShown(host, "[ocdbd_itemmobf7] opened from ocdma_channelinbill_add (Floating, ADDNEW) {\"ids\":[501,502,503,504],\"selected\":[]}"
                + " - a form this app does not hold");
        assertShown(host, BILL + "unitid[0] = bd_measureunits#51(Box)");
        assertShown(host, BILL + "warehouse[1] = ococic_warehouse#1301(Hangzhou Main WH)");
        assertShown(host, BILL + "locationid[1] = ococic_location#1351(A-01)");
        Taps.more(host, "set itemid null 0");
        assertShown(host, BILL + "materialid[0] = null");
    }

    /**
     * Row 0 reaches 2 after add, add, reduce. Three more reduces would give -1, yet 0 is asserted,
     * so reduce does not go below zero. baseqty is only checked as a line somewhere in the log.
     */
    @Test
    void quantityStepsAndConvertsToBaseUnits() throws Exception {
        Host host = newBill("rowclick billentry 0", "click add", "click add", "click reduce");
        assertShown(host, BILL + "baseqty[0] = 30");
        assertEquals("2", row(host, "qty", 0).toString());
        Taps.more(host, "click reduce", "click reduce", "click reduce");
        assertEquals("0", row(host, "qty", 0).toString());
    }

    /**
     * Setting serialid on row 1 alone must fill that row's stock type, owner type and location;
     * the location is checked by primary key through the model.
     */
    @Test
    void aSerialFillsItsStockPlaceOwnerAndKeeper() throws Exception {
        Host host = newBill("set serialid 14000000001 1");
        assertShown(host, BILL + "stocktype[1] = ococic_stocktype#1042808009622820864(Normal stock)");
        assertShown(host, BILL + "ownertype[1] = ocdbd_channel");
        assertEquals(1351L, ((DynamicObject) row(host, "locationid", 1)).getPkValue());
    }

    /**
     * The serial picker must receive the row's item id 503. The map returned on close replaces the
     * row's serials, so qty becomes 2, one per entry. viewserialnumber joins the numbers with
     * CRLF, and the regex accepts either order.
     */
    @Test
    void chosenSerialsReplaceTheRowsSerials() throws Exception {
        Host host = newBill("rowclick billentry 1", "click btnselectsn", "close {\"SN-0003\":0,\"SN-0004\":14000000004}");
        assertTrue(host.log().stream().anyMatch(line -> line.startsWith("[ocdma_channelinbill_sn] opened") && line.contains("\"itemid\":503")));
        assertShown(host, BILL + "qty[1] = 2");
        assertShown(host, BILL + "serialnumber[1] = SN-0004");
        assertTrue(host.viewOf("billentry").getModel().getValue("viewserialnumber").toString().matches("SN-000[34]\r\nSN-000[34]"));
    }

    /**
     * The detail form must open with the bill's inbound channel 11. The returned warehouse 1302
     * replaces row 0's warehouse, the old location becomes null, and the returned produce date is
     * kept as given.
     */
    @Test
    void moreDetailsComeBackToTheRow() throws Exception {
        Host host = newBill("rowclick billentry 0", "click btnmore", "close {\"warehouse\":1302,\"lotnumber\":\"L-9\",\"producedate\":\"2026-01-02 00:00:00\"}");
        assertTrue(host.log().stream().anyMatch(line -> line.startsWith("[ocdma_channelinbill_more] opened") && line.contains("\"inchannelid\":11")));
        assertShown(host, BILL + "warehouse[0] = ococic_warehouse#1302(Hangzhou Return WH)");
        assertShown(host, BILL + "locationid[0] = null");
        assertShown(host, BILL + "producedate[0] = 2026-01-02 00:00:00");
    }

    /**
     * Two scan routes are covered: callappmethod with qrcode_str, and wxscanqrcode with value. The
     * first scan on an empty bill creates row 0 in warehouse 1302 and asks whether to continue.
     * After the answer No, a second serial joins the same row, giving qty 2 and both entries in
     * the serial map. The last three scans are refused in turn: a serial already on row 1 (index
     * 0), one whose status is in stock, and one the system does not know.
     */
    @Test
    void scannedSerialsOpenARowJoinItOrAreRefused() throws Exception {
        Host host = Taps.run("open ocdma_channelinbill_list", "op new", "event callappmethod scanqrcode {\"qrcode_str\":\"SN-0003\"}");
        assertShown(host, BILL + "warehouse[0] = ococic_warehouse#1302(Hangzhou Return WH)");
        assertShown(host, BILL + "confirm (YesNo): 扫码成功，继续？");
        Taps.more(host, "confirm No", "event wxscanqrcode scancode {\"value\":\"SN-0004\"}");
        assertShown(host, BILL + "mulserialnumber[0] = {\"SN-0004\":14000000004,\"SN-0003\":14000000003}");
        assertShown(host, BILL + "qty[0] = 2");
        Taps.more(host, "event wxscanqrcode scancode {\"value\":\"SN-0004\"}", "event wxscanqrcode scancode {\"value\":\"SN-0001\"}",
                "event wxscanqrcode scancode {\"value\":\"SN-9\"}");
        assertShown(host, BILL + "tip: 序列号【SN-0004】在第1行已存在。");
        assertShown(host, BILL + "tip: 序列号【SN-0001】不能入库，原因：序列号的状态=在库。");
        assertShown(host, BILL + "tip: 序列号【SN-9】在系统中不存在。");
    }

    /**
     * Row 1 is added for item 501 and clicked, yet the scan of SN-0004 lands in row 0, which holds
     * SN-0003 from the first scan. Row 0's emptied serialnumber field then shows the new serial.
     */
    @Test
    void aScanIntoAnotherRowShowsItsSerial() throws Exception {
        Host host = Taps.run("open ocdma_channelinbill_list", "op new", "event wxscanqrcode scancode {\"value\":\"SN-0003\"}",
                "click btnselectitem", "close [501]", "set serialnumber null 0", "set serialnumber X 1", "rowclick billentry 1",
                "event wxscanqrcode scancode {\"value\":\"SN-0004\"}");
        assertEquals("SN-0004", row(host, "serialnumber", 0));
    }

    /**
     * Setting a $$auxptyid__ key writes that property into the auxptyid of the last clicked row,
     * so each row keeps its own colour.
     */
    @Test
    void auxiliaryPropertiesGoToTheCurrentRow() throws Exception {
        Host host = newBill("rowclick billentry 0", "set $$auxptyid__color red", "rowclick billentry 1", "set $$auxptyid__color green");
        assertEquals("red", ((DynamicObject) row(host, "auxptyid", 0)).get("color"));
        assertEquals("green", ((DynamicObject) row(host, "auxptyid", 1)).get("color"));
    }

    /**
     * Each f7 command logs the picker's entity, filter and offered rows. The supplychannelid
     * picker is refused with a tip until a bill type is set, and with bill type 2002 it offers
     * channel 10. With the inbound channel cleared, the sales org picker shows a message and is
     * cancelled.
     */
    @Test
    void pickersOfferWhatTheInboundChannelAllows() throws Exception {
        Host host = newBill("f7 inchannelid", "f7 warehouse", "f7 supplychannelid", "set billtypeid 2002", "f7 supplychannelid", "f7 saleorg");
        assertShown(host, BILL + "f7 inchannelid ocdbd_channel {}:\n  ocdbd_channel#11(Hangzhou Store)\n  ocdbd_channel#12(Ningbo Store)");
        assertShown(host, BILL + "f7 warehouse ococic_warehouse {}:\n  ococic_warehouse#1301(Hangzhou Main WH)\n  ococic_warehouse#1302(Hangzhou Return WH)");
        assertShown(host, BILL + "tip: 请先选择单据类型。");
        assertShown(host, BILL + "f7 supplychannelid ocdbd_channel {}:\n  ocdbd_channel#10(East Distributor)");
        assertShown(host, BILL + "f7 saleorg bos_org {}:\n  bos_org#100(East Sales Org)");
        Taps.more(host, "set inchannelid null", "f7 saleorg");
        assertShown(host, BILL + "message: 请先选择入库渠道");
        assertShown(host, BILL + "f7 saleorg cancelled");
    }

    /**
     * Successive saves are refused in turn for four reasons. The first is a bill with no rows. The
     * second is index 1, shown as row 2, which is serial-managed but has no serials. The third is
     * a zero quantity on index 0, shown as row 1. The last is a row whose quantity of 3 differs
     * from its single chosen serial.
     */
    @Test
    void saveChecksEveryRow() throws Exception {
        Host host = Taps.run("open ocdma_channelinbill_list", "op new", "op save");
        assertShown(host, BILL + "tip: 商品明细不能为空。");
        host = newBill("op save");
        assertShown(host, BILL + "tip: 第2行商品已启用序列号管理，序列号必录。");
        Taps.more(host, "set qty 0 0", "op save");
        assertShown(host, BILL + "tip: 第1行商品数量不能为0。");
        Taps.more(host, "set qty 1 0", "rowclick billentry 1", "click btnselectsn", "close {\"SN-0003\":14000000003}", "set qty 3 1", "op save");
        assertShown(host, BILL + "tip: 第2行商品序列号数量和序列号条数不一致。");
    }

    /**
     * sumqty 3 is row 0's quantity 1 plus row 1's quantity 2 from its two serials. Saving again
     * must update the same bill, so exactly one stored bill carries its bill number.
     */
    @Test
    void saveWritesTheBillWithSerialsAndExtensionFields() throws Exception {
        Host host = newBill("rowclick billentry 1", "click btnselectsn", "close {\"SN-0003\":14000000003,\"SN-0004\":14000000004}", "set remark hello",
                "set rowremark fragile 1", "op save");
        long id = (Long) host.viewOf("billentry").getModel().getValue("id");
        DynamicObject bill = Store.find("ococic_channelinbill", id);
        assertEquals("A", bill.get("billstatus"));
        assertEquals("hello", bill.get("remark"));
        assertEquals("3", bill.getBigDecimal("sumqty").toPlainString());
        DynamicObject teapot = bill.getDynamicObjectCollection("billentry").get(1);
        assertEquals("fragile", teapot.get("entryremark"));
        assertEquals(2, teapot.getDynamicObjectCollection("subentryentity").size());
        Taps.more(host, "op save");
        assertEquals(1, Store.rows("ococic_channelinbill").stream().filter(b -> b.get("billno").equals(bill.get("billno"))).count());
    }

    /**
     * The saved bill is reopened from list row 3, below the three demo bills, then opened for
     * editing and saved again. Its row 1 must still hold both serial ids, which are compared as a
     * set. The form's serialid on row 1 must match the first stored sub-row.
     */
    @Test
    void reSavingAnOpenedBillKeepsItsSerials() throws Exception {
        Host host = newBill("rowclick billentry 1", "click btnselectsn", "close {\"SN-0003\":14000000003,\"SN-0004\":14000000004}", "op save",
                "close", "listrow billlistap 3", "close", "click btnedit", "op save");
        long id = (Long) host.viewOf("billentry").getModel().getValue("id");
        DynamicObjectCollection serials = Store.find("ococic_channelinbill", id).getDynamicObjectCollection("billentry").get(1)
                .getDynamicObjectCollection("subentryentity");
        assertEquals(java.util.Set.of(14000000003L, 14000000004L), java.util.Set.of(serials.get(0).get("serialid_id"), serials.get(1).get("serialid_id")));
        assertEquals(serials.get(0).get("serialid_id"), ((DynamicObject) row(host, "serialid", 1)).getPkValue());
    }

    /**
     * "op instock" on a new bill must leave status C both on the form and in Store. In the second
     * half, demo bill 1501 is opened for edit with a zero quantity; stock-in is refused with the
     * row tip, and the stored status stays A.
     */
    @Test
    void stockInSavesSubmitsAndAudits() throws Exception {
        Host host = Taps.run("open ocdma_channelinbill_list", "op new", "click btnselectitem", "close [501]", "op instock");
        assertShown(host, BILL + "billstatus = C");
        long id = (Long) host.viewOf("billentry").getModel().getValue("id");
        assertEquals("C", Store.find("ococic_channelinbill", id).get("billstatus"));
        host = Taps.run("open ocdma_channelinbill_list", "listrow billlistap 0", "close", "click btnedit", "set qty 0 0", "op instock");
        assertShown(host, BILL + "tip: 第1行商品数量不能为0。");
        assertEquals("A", Store.find("ococic_channelinbill", 1501L).get("billstatus"));
    }
}
