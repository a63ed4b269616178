/*
 * Tests the stock query by resource stock for the user's channels: the warning when no resource
 * stock is enabled, the picker's offered resource stocks and the rows the query button writes into
 * iteminvlist under each summary mode and resource filter.
 */
package kd.occ.ocdma.formplugin.channelinv;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class ResourcePermInventoryListTest {

    private static final String INV = "[ocdma_resourceperminv] ";

    @Test
    void withoutAnyEnabledResourceStockTheUserIsWarned() throws Exception {
        Host host = Taps.run();
        // Every resource stock is disabled before the form opens, so it must warn instead of
        // loading.
        Store.rows("ococic_resourcestock").forEach(row -> row.set("enable", "0"));
        Taps.more(host, "open ocdma_resourceperminv");
        assertShown(host, INV + "tip: 无可用的库存资源，请系统管理员在全网库存中心-库存资源中增加！");
    }

    @Test
    void pickerOffersTheResourceStocksPermittedForMyChannels() throws Exception {
        Host host = Taps.run("open ocdma_resourceperminv", "f7 resourcestock");
        assertShown(host, INV + "f7 resourcestock ococic_resourcestock {}:\n  ococic_resourcestock#1601(East pool)\n  ococic_resourcestock#1602(Ningbo pool)");
    }

    @Test
    void stockIsListedAsReturnedOrSummed() throws Exception {
        // The default mode gives 4 rows; mode B merges them into 3; mode C gives 35.0 in row 0;
        // restricting to resource stock 1602 leaves 1 row.
        Host host = Taps.run("open ocdma_resourceperminv", "click btnquery");
        assertEquals(4, host.top().getModel().getEntryRowCount("iteminvlist"));
        Taps.more(host, "set summode B", "click btnquery");
        assertEquals(3, host.top().getModel().getEntryRowCount("iteminvlist"));
        Taps.more(host, "set summode C", "click btnquery");
        assertShown(host, INV + "stockqty[0] = 35.0");
        Taps.more(host, "set resourcestock 1602", "click btnquery");
        assertShown(host, INV + "resourcestockid[0] = ococic_resourcestock#1602(Ningbo pool)");
        assertEquals(1, host.top().getModel().getEntryRowCount("iteminvlist"));
    }
}
