/*
 * Checks the sales volume report opened from the home frame's sale report detail: the channel it
 * starts on, how the channel, subordinate channel and all-channel fields clear each other, and the
 * amounts summed by item or by channel over a date span.
 */
package kd.occ.ocdma.formplugin.salesvolume;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.occ.ocdma.formplugin.Taps;

class SaleVolumeAnalysisRptTest {

    private static final String RPT = "[ocdma_salevolumerpt] ";

    private static Host report(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "click salerptdetail");
        Taps.more(host, commands);
        return host;
    }

    @Test
    void theReportStartsOnMyChannel() throws Exception {
        assertShown(report(), RPT + "channel = [ocdbd_channel#11(Hangzhou Store)]");
    }

    @Test
    void theChannelPickersExcludeEachOther() throws Exception {
        // The log is expected to show the channel emptied and the subordinate channel cleared
        // along the way, and all-channel ends as true.
        Host host = report("f7 channel", "set underchannel 10", "set channel 12", "set underchannel 10", "set isallchannel true");
        assertShown(host, RPT + "f7 channel ocdbd_channel {}:\n  ocdbd_channel#11(Hangzhou Store)\n  ocdbd_channel#12(Ningbo Store)\n  ocdbd_channel#13(Wenzhou Store)\n  ocdbd_channel#14(Suzhou Store)");
        assertShown(host, RPT + "channel = []");
        assertShown(host, RPT + "underchannel = null");
        assertEquals(Boolean.TRUE, host.top().getModel().getValue("isallchannel"));
    }

    @Test
    void salesAreSummedByItemOrByChannelOverTheChosenSpan() throws Exception {
        Host host = report("click btnquery");
        assertShown(host, RPT + "amount[0] = 1250.5");
        assertShown(host, RPT + "sumamount[1] = 1280.5");
        // Summary mode B with all channels and span C sums by channel, giving 1355.5 on the first
        // row.
        Taps.more(host, "set summode B", "set isallchannel true", "set bizdatespan C", "click btnquery");
        assertShown(host, RPT + "sumamount[0] = 1355.5");
        // Span H returns no rows. A custom range from 2020 to 2099 brings back one row.
        Taps.more(host, "set bizdatespan H", "click btnquery");
        assertEquals(0, host.top().getModel().getEntryRowCount("itemlist"));
        Taps.more(host, "set startdate 2020-01-01", "set enddate 2099-01-01", "click btnquery");
        assertEquals(1, host.top().getModel().getEntryRowCount("itemlist"));
    }
}
