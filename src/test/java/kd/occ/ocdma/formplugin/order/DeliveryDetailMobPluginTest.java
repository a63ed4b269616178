/*
 * Opens a delivery from the confirmation list and checks the detail page's status label, the
 * auxiliary property text of each line and the total quantity.
 */
package kd.occ.ocdma.formplugin.order;

import static kd.occ.ocdma.formplugin.Taps.assertShown;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class DeliveryDetailMobPluginTest {

    private static final String DETAIL = "[ocdma_deliverydetail] ";

    @Test
    void aDeliveryShowsItsStatusLinesAuxiliaryPropertiesAndTotal() throws Exception {
        Host host = Taps.run("open ocdma_deliveryconfirm", "listrow billlistap 0");
        assertShown(host, DETAIL + "label billstatus = 待签收");
        assertShown(host, DETAIL + "auxpty_value[0] = color:green;size:L");
        // A line without auxiliary properties is shown as a dash.
        assertShown(host, DETAIL + "auxpty_value[1] = -");
        assertShown(host, DETAIL + "totalqty = 5");
        // A null status on the stored record is expected to show as the abnormal-bill label once
        // the detail is opened again.
        Store.find("ocbsoc_delivery_record", 2001L).set("billstatus", null);
        Taps.more(host, "open ocdma_deliverydetail billid=\"2001\"");
        assertShown(host, DETAIL + "label billstatus = 异常单据");
    }
}
