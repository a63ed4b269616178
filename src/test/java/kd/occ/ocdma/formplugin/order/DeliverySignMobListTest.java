/*
 * Checks the delivery confirmation list opened from the home frame: the rows for each tab and for
 * a search, the remark column, and the whole and per-item sign operations on a chosen row.
 */
package kd.occ.ocdma.formplugin.order;

import static kd.occ.ocdma.formplugin.Taps.assertShown;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class DeliverySignMobListTest {

    private static final String LIST = "[ocdma_deliveryconfirm] ";

    private static Host list(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "click deliveryconfirm");
        Taps.more(host, commands);
        return host;
    }

    @Test
    void myDeliveriesByTabAndSearchWithTheOwnerOrSaleOrgAsRemark() throws Exception {
        // With no commands, Taps.run gives a host whose store can be edited before the home frame
        // opens.
        Host host = Taps.run();
        // With delivery 2005's owner set to channel 10, its row shows East Distributor in the
        // remark column instead of the sale org.
        Store.find("ocbsoc_delivery_record", 2005L).set("owner", Store.find("ocdbd_channel", 10L));
        Taps.more(host, "open ocdma_homeindex", "click deliveryconfirm", "tab tabap tab_sign", "tab tabap tab_notsign", "search searchap 2002");
        assertShown(host, LIST + "list billlistap: 3 rows\n  0: 2001 DR-2001 B East Sales Org\n  1: 2002 DR-2002 D East Sales Org\n  2: 2005 DR-2005 B East Distributor");
        assertShown(host, LIST + "list billlistap: 1 rows\n  0: 2003 DR-2003 C East Sales Org");
        assertShown(host, LIST + "list billlistap: 1 rows\n  0: 2002 DR-2002 D East Sales Org");
    }

    @Test
    void aWholeDeliveryIsSigned() throws Exception {
        // The row is opened and closed first, so the list has a chosen delivery for the
        // completesign operation.
        Host host = list("listrow billlistap 0", "close", "op completesign");
        assertShown(host, LIST + "success: 单据:DR-2001，签收成功");
    }

    @Test
    void signingByItemOpensTheSignForm() throws Exception {
        // Item sign opens the sign form as a floating form, with the first row's delivery id 2001
        // passed as deliveryid.
        assertShown(list("listrow billlistap 0", "close", "op itemsign"), "[ocdma_saleorder_sign] opened from ocdma_deliveryconfirm (Floating, ADDNEW) {\"deliveryid\":\"2001\"}");
    }
}
