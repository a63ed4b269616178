/*
 * Tests the sales volume bill form: its defaults from the login customer, edit locking between
 * users, loading rows and attachments, pickers, item selection, quantity buttons, serial scanning,
 * save checks with attachment upload, and the one-click effect. newBill opens the list and runs
 * new, and row reads an entry row from the view that holds entryentity. Several tests edit Store
 * before a form opens, so the form reads the changed data.
 */
package kd.occ.ocdma.formplugin.salesvolume;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.occ.ocdma.formplugin.Taps;

class SaleVolumeBillPluginTest {

    private static final String BILL = "[ocdma_salevolume_add] ";

    private static Host newBill(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_salevolume_list", "op new");
        Taps.more(host, commands);
        return host;
    }

    private static DynamicObject row(Host host, int row) {
        return host.viewOf("entryentity").getModel().getEntryRowEntity("entryentity", row);
    }

    @Test
    void aNewBillTakesTheLoginCustomerAndItsChannel() throws Exception {
        Host host = newBill();
        assertShown(host, BILL + "supplyrelation = ocdbd_channel_authorize#201(SR201)");
        assertShown(host, BILL + "parentchannel = ocdbd_channel#10(East Distributor)");
        assertShown(host, BILL + "seller = bos_user#1(Li Lei)");
        assertShown(host, BILL + "region = bd_admindivision#1(Zhejiang)");
    }

    @Test
    void editingLocksTheBillAgainstAnotherUserUntilThePageGoes() throws Exception {
        // User 1 opens bill 1203 for editing, then user 2 opening the same bill for editing gets
        // the lock error.
        Host host = Taps.run("open ocdma_salevolume_list", "listrow billlistap 1", "close", "click btn_edit", "user 2",
                "open ocdma_salevolume_add status=EDIT billid=1203");
        assertShown(host, BILL + "error: 修改失败。单据SV-1203:其他人正在编辑该记录，请稍后再试或联系系统管理员。");
        // Once user 1 closes both pages the lock is released, so user 2's second open adds no
        // error and the count stays at 1.
        Taps.more(host, "user 1", "close", "close", "user 2", "open ocdma_salevolume_add status=EDIT billid=1203");
        assertEquals(1, host.log().stream().filter(line -> line.contains("其他人正在编辑")).count());
    }

    @Test
    void aBillLoadsWithItsRowsAndAttachments() throws Exception {
        Host host = Taps.run();
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("name", "receipt.png");
        attachment.put("url", "files/receipt.png");
        List<Map<String, Object>> attachments = new ArrayList<>();
        attachments.add(attachment);
        // The attachment is stored on bill 1203 before the list opens, so the panel shows one
        // attachment on load.
        AttachmentServiceHelper.upload("occbo_salevolume", 1203L, "attachmentpanel", attachments);
        Taps.more(host, "open ocdma_salevolume_list", "listrow billlistap 1", "close", "click btn_edit");
        assertShown(host, BILL + "attachments attachmentpanelap: 1");
        assertEquals(0, row(host, 0).getBigDecimal("qty").compareTo(new BigDecimal(9)));
    }

    @Test
    void pickersNeedAChannelWithEnabledSupplyRelations() throws Exception {
        Host host = Taps.run();
        // With relation 203 given sale org 110, the saleorg picker lists 110 as well as 100.
        Store.find("ocdbd_channel_authorize", 203L).set("saleorg", Store.find("bos_org", 110L));
        // With no channel, the saleorg picker errors that the store must be entered first. Channel
        // 14 gives the error that no supply relation was found for the store.
        Taps.more(host, "open ocdma_salevolume_list", "op new", "f7 saleorg", "set channel null", "f7 saleorg", "set channel 14", "f7 saleorg");
        assertShown(host, BILL + "f7 saleorg bos_org {\"range\":[100]}:\n  bos_org#100(East Sales Org)\n  bos_org#110(East Sales Dept)");
        assertShown(host, BILL + "error: 请先录入开单门店。");
        assertShown(host, BILL + "error: 未获取到开单门店关联的供货关系。");
    }

    @Test
    void selectedItemsBecomeRowsAtTheirRetailPrice() throws Exception {
        Host host = newBill("op selitem", "close [501, 503]");
        // The item picker receives ids 501 to 504 as candidates, and closing it returns 501 and
        // 503 as new rows.
        assertShown(host, "[ocdbd_itemmobf7] opened from ocdma_salevolume_add (Floating, ADDNEW) {\"ids\":[501,502,503,504]} - a form this app does not hold");
        assertEquals(0, row(host, 0).getBigDecimal("price").compareTo(new BigDecimal("88.0")));
        // Row 0 takes the retail price 88 and a base quantity of 10, and row 1 takes serial unit
        // 52.
        assertEquals(0, row(host, 0).getBigDecimal("baseqty").compareTo(BigDecimal.TEN));
        assertEquals(52L, row(host, 1).getDynamicObject("serialunit").getPkValue());
    }

    @Test
    void quantityStepsButNotBelowZero() throws Exception {
        Host host = newBill("op selitem", "close [501]", "rowclick entryentity 0", "click add", "click reduce", "click reduce", "click reduce");
        // From 1, one add gives 2, and three reduces stop at 0.
        assertShown(host, BILL + "qty[0] = 2");
        assertEquals(0, row(host, 0).getBigDecimal("qty").signum());
    }

    @Test
    void theRowAmountFollowsItsQuantityIntoTheSavedTotals() throws Exception {
        // Two adds take the quantity from 1 to 3, so the amount 3 × 88 = 264 is shown and saved as
        // the total amount.
        Host host = newBill("op selitem", "close [501]", "rowclick entryentity 0", "click add", "click add", "op save");
        assertShown(host, BILL + "amount[0] = 264.0");
        long id = (Long) host.viewOf("billid").getModel().getValue("billid");
        assertEquals(0, Store.find("occbo_salevolume", id).getBigDecimal("totalamount").compareTo(new BigDecimal(264)));
    }

    @Test
    void scannedSerialsOpenRowsOnceAndUnknownOnesAreRefused() throws Exception {
        // The first SN-0001 scan adds a row with warehouse 1301. The repeat is refused as a
        // duplicate, and SN-0003 is refused as unknown or not in stock.
        Host host = newBill("click scanqrcode", "event callappmethod scanqrcode {\"qrcode_str\":\"SN-0001\"}",
                "event wxscanqrcode scancode {\"value\":\"SN-0001\"}", "event wxscanqrcode scancode {\"value\":\"SN-0003\"}");
        assertShown(host, BILL + "client command callAPPApi [{\"args\":{\"needResult\":1},\"method\":\"scanQRCode\"}]");
        assertEquals("SN-0001", row(host, 0).get("serialno"));
        assertEquals(1301L, row(host, 0).getDynamicObject("warehouse").getPkValue());
        assertShown(host, BILL + "error: 商品明细序列号“SN-0001”已存在。");
        assertShown(host, BILL + "error: 序列号“SN-0003”不存在或非在库状态");
    }

    @Test
    void saveChecksTheBillAndUploadsItsAttachments() throws Exception {
        // The save checks fire in the order asserted: no rows, row 2 without a serial, a zero
        // quantity, then a disabled store.
        Host host = newBill("op save");
        assertShown(host, BILL + "tip: 至少要有一条商品明细分录。");
        Taps.more(host, "op selitem", "close [501, 503]", "op save");
        assertShown(host, BILL + "tip: 第2行商品未录入序列号。");
        Taps.more(host, "set qty 0 0", "op save");
        assertShown(host, BILL + "tip: 第1行商品数量不能为0。");
        Store.find("ocdbd_channel", 11L).set("enable", "0");
        Taps.more(host, "set qty 1 0", "op save");
        assertShown(host, BILL + "tip: 开单门店已禁用或不存在，请重新选择。");
        Store.find("ocdbd_channel", 11L).set("enable", "1");
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("name", "receipt.png");
        // The attachment is first saved to the temp file cache, and after save its stored URL is
        // expected to end in /receipt.png.
        attachment.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("receipt.png", "png".getBytes(StandardCharsets.UTF_8)));
        List<Map<String, Object>> attachments = new ArrayList<>();
        attachments.add(attachment);
        ((AttachmentPanel) host.viewOf("attachmentpanelap").getControl("attachmentpanelap")).bindData(attachments);
        // Row 2 gets its serial from the serial list before the final save.
        Taps.more(host, "rowclick entryentity 1", "click btn_serial", "listrow billlistap 0", "click comfirm", "op save");
        assertShown(host, BILL + "tip: 保存成功。");
        long id = (Long) host.viewOf("billid").getModel().getValue("billid");
        DynamicObject bill = Store.find("occbo_salevolume", id);
        assertEquals("A", bill.get("billstatus"));
        // Row 1 at quantity 1 gives 88, so the expected total of 1338.5 leaves 1250.5 for row 2.
        assertEquals(0, bill.getBigDecimal("totalamount").compareTo(new BigDecimal("1338.5")));
        String url = (String) AttachmentServiceHelper.getAttachments("occbo_salevolume", id, "attachmentpanel").get(0).get("url");
        assertTrue(url.endsWith("/receipt.png"));
    }

    @Test
    void oneClickEffectSavesSubmitsAuditsAndCloses() throws Exception {
        // onebill is expected to close the form returning EDIT and to leave a stored bill in
        // status C whose number starts with SAL-.
        Host host = newBill("op selitem", "close [501]", "op onebill");
        assertShown(host, BILL + "closed");
        assertShown(host, BILL + "returns \"EDIT\"");
        assertTrue(Store.rows("occbo_salevolume").stream().anyMatch(b -> "C".equals(b.get("billstatus")) && b.get("billno").toString().startsWith("SAL-")));
    }
}
