/*
 * Tests the item sign form reached through a delivery's item sign operation. It covers the lines
 * loaded with their default quantities and warehouse, the quantity buttons and their caps, the
 * warehouse and location pickers, serial picking, and the final sign that writes back to the
 * delivery record. The sign helper reaches the form through the confirmation list, and qty reads a
 * row's field from the view that holds entryentity. BigDecimal results are compared with compareTo
 * or signum, so a difference in scale such as 3 against 3.0 does not fail a check.
 */
package kd.occ.ocdma.formplugin.order;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class SaleOrderSignPluginTest {

    private static final String SIGN = "[ocdma_saleorder_sign] ";

    private static Host sign(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_deliveryconfirm", "listrow billlistap 0", "close", "op itemsign");
        Taps.more(host, commands);
        return host;
    }

    /**
     * Casts the value straight to BigDecimal, so it only suits numeric quantity fields.
     */
    private static BigDecimal qty(Host host, String field, int row) {
        return (BigDecimal) host.viewOf("entryentity").getModel().getValue(field, row);
    }

    @Test
    void signableLinesOfADeliveryWithTheirDefaults() throws Exception {
        Host host = sign();
        assertEquals(0, qty(host, "signqty", 0).compareTo(new BigDecimal(3)));
        // The second line starts at zero sign quantity and shows its serial select button.
        assertEquals(0, qty(host, "signqty", 1).signum());
        assertShown(host, SIGN + "row 1 of entryentity: visible true selectsn_btn");
        assertEquals(1301L, ((DynamicObject) host.viewOf("entryentity").getModel().getValue("warehouseid", 0)).getPkValue());
        // Delivery 2002, opened directly, gives one signable line whose maximum sign quantity is
        // 2.
        host = Taps.run("open ocdma_saleorder_sign deliveryid=2002");
        assertEquals(1, host.top().getModel().getEntryRowCount("entryentity"));
        assertEquals(0, qty(host, "maxsignqty", 0).compareTo(new BigDecimal(2)));
    }

    @Test
    void linesOfAnOrderAreFoundThroughItsTrackedTargetOrder() throws Exception {
        // An order id is resolved through its tracked target order to delivery lines, the first
        // being item 502.
        Host host = Taps.run("open ocdma_saleorder_sign orderId=1500000000001");
        assertShown(host, SIGN + "item[0] = ocdbd_iteminfo#502(Black Tea)");
    }

    @Test
    void quantitiesAreCappedAndConverted() throws Exception {
        // The logged values are those the buttons set along the way. The sign quantity is capped
        // at 3.0, and a typed value of -1 ends at zero.
        Host host = sign("rowclick entryentity 0", "click sign_add", "click sign_reduce", "click auxsign_add", "click refuse_add", "set signqty -1 0");
        assertShown(host, SIGN + "signqty[0] = 3.0");
        assertShown(host, SIGN + "auxqty[0] = 2.0");
        assertShown(host, SIGN + "refuseqty[0] = 0.0");
        assertEquals(0, qty(host, "signqty", 0).signum());
        // With sign quantity 1, one refuse add and then two reduces leave the refuse quantity at 0
        // and not below it.
        Taps.more(host, "set signqty 1 0", "click refuse_add", "click refuse_reduce", "click refuse_reduce");
        assertEquals(0, qty(host, "refuseqty", 0).signum());
    }

    @Test
    void warehouseAndLocationPickersAndTheirDefaults() throws Exception {
        // Choosing warehouse 1302 hides row 0's location field and its location picker lists
        // nothing. Switching back to 1301 fills the default location A-01.
        Host host = sign("rowclick entryentity 0", "click warehousepanel", "set warehouseid 1302 0", "click locationpanel", "set warehouseid 1301 0");
        assertShown(host, SIGN + "f7 warehouseid ococic_warehouse {}:\n  ococic_warehouse#1301(Hangzhou Main WH)\n  ococic_warehouse#1302(Hangzhou Return WH)");
        assertShown(host, SIGN + "row 0 of entryentity: visible false locationid");
        assertShown(host, SIGN + "f7 locationid ococic_location {}:");
        assertShown(host, SIGN + "locationid[0] = ococic_location#1351(A-01)");
    }

    @Test
    void pickedSerialsSetTheSignQuantity() throws Exception {
        // The serial form receives the delivery and entry ids and an empty list of serials already
        // picked. Picking one serial there and closing sets the line's sign quantity to 1.
        Host host = sign("rowclick entryentity 1", "click selectsn_btn", "rowclick entryentity 1", "close");
        assertShown(host, "[ocdma_saleorder_sign_sn] opened from ocdma_saleorder_sign (Floating, ADDNEW) {\"deliveryBillId\":\"2001\",\"deliveryEntryId\":\"20012\",\"SNIdList\":[]}");
        assertShown(host, SIGN + "snentryids[1] = 200122");
        assertShown(host, SIGN + "signqty[1] = 1");
    }

    @Test
    void selectAllTicksEveryLine() throws Exception {
        Host host = sign("set selectall true", "click sign_btn");
        assertShown(host, SIGN + "tip: 第2行，请先填写签收数量。");
        Taps.more(host, "set selectall false", "click sign_btn");
        assertShown(host, SIGN + "tip: 请先选择行再进行操作。");
    }

    @Test
    void signingChecksTheLinesAndSendsTheQuantities() throws Exception {
        // Row 0 with its warehouse cleared is refused. After 1301 is set, signing succeeds and
        // writes 2 to thissignqty and 20 to the base quantity, which matches 10 base units per
        // line unit (2 × 10 = 20).
        Host host = sign("rowclick entryentity 0", "set signqty 2 0", "set refuseqty 1 0", "set warehouseid null 0", "click sign_btn");
        assertShown(host, SIGN + "tip: 第1行，请先填写仓库和仓位再进行操作。");
        Taps.more(host, "set warehouseid 1301 0", "click sign_btn");
        assertShown(host, SIGN + "success: 签收成功。");
        DynamicObject line = Store.find("ocbsoc_delivery_record", 2001L).getDynamicObjectCollection("deliverydetail").get(0);
        assertEquals(0, line.getBigDecimal("thissignqty").compareTo(new BigDecimal(2)));
        assertEquals(0, line.getBigDecimal("thissignbaseqty").compareTo(new BigDecimal(20)));
        assertEquals(1301L, line.getDynamicObject("stockid").getPkValue());
    }
}
