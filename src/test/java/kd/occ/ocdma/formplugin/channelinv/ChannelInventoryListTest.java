/*
 * Checks the channel inventory page opened from the home page. It covers the user's channel stock
 * in stock and sale units, all-channel and per-item summing, item search, the channel picker, and
 * the serial view of a stock row. Results come from logged field values and from the row count of
 * the iteminvlist entry.
 */
package kd.occ.ocdma.formplugin.channelinv;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.occ.ocdma.formplugin.Taps;

class ChannelInventoryListTest {

    private static final String INV = "[ocdma_channelinv] ";

    /**
     * Opens the inventory page through the home page operation and then runs the test's commands.
     */
    private static Host inventory(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "op openchannelinvserivce");
        Taps.more(host, commands);
        return host;
    }

    /**
     * Without any query, the page already shows channel 11 with two stock rows.
     */
    @Test
    void myChannelsStockIsShownInSaleUnits() throws Exception {
        Host host = inventory();
        assertShown(host, INV + "channel = [ocdbd_channel#11(Hangzhou Store)]");
        assertShown(host, INV + "stockqty[0] = 20");
        assertShown(host, INV + "saleqty[1] = 2");
        assertEquals(2, host.viewOf("iteminvlist").getModel().getEntryRowCount("iteminvlist"));
    }

    /**
     * Each setting takes effect only after btnquery. With all channels, row 2 holds 7.5, and
     * summary mode B gives 27.5 on row 0. An item search leaves one row, and with neither all
     * channels nor a chosen channel the list is empty.
     */
    @Test
    void allChannelsSummedPerItemOrNarrowedBySearch() throws Exception {
        Host host = inventory("set isallchannel true", "click btnquery");
        assertShown(host, INV + "stockqty[2] = 7.5");
        Taps.more(host, "set summode B", "click btnquery");
        assertShown(host, INV + "stockqty[0] = 27.5");
        Taps.more(host, "search itemsearch Teapot", "click btnquery");
        assertEquals(1, host.viewOf("iteminvlist").getModel().getEntryRowCount("iteminvlist"));
        Taps.more(host, "set isallchannel false", "set channel null", "click btnquery");
        assertEquals(0, host.viewOf("iteminvlist").getModel().getEntryRowCount("iteminvlist"));
    }

    /**
     * The channel picker offers four channels, 11 to 14, with no filter shown.
     */
    @Test
    void channelPickerOffersMyAuthorizedChannels() throws Exception {
        Host host = inventory("f7 channel");
        assertShown(host, INV + "f7 channel ocdbd_channel {}:\n  ocdbd_channel#11(Hangzhou Store)\n  ocdbd_channel#12(Ningbo Store)\n  ocdbd_channel#13(Wenzhou Store)\n  ocdbd_channel#14(Suzhou Store)");
    }

    /**
     * The serial form must receive channel 11 from row 1 and list that key's in-stock serials: two
     * of them, matching its stockqty of 2.
     */
    @Test
    void serialsOfAStockRowAreTheInStockSerialsOfThatKey() throws Exception {
        Host host = inventory("rowclick iteminvlist 1", "click btnserial");
        assertTrue(host.log().stream().anyMatch(line -> line.startsWith("[ocdma_channelinv_sn] opened from ocdma_channelinv") && line.contains("\"channelid\":11")));
        assertShown(host, "[ocdma_channelinv_sn] stockqty = 2");
        assertShown(host, "[ocdma_channelinv_sn] list billlistap: 2 rows\n  0: 14000000001 SN-0001\n  1: 14000000002 SN-0002");
    }
}
