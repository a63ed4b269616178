/*
 * Tests the home frame: the mini mall form without the service, the cart badge, the start tab
 * chosen by the fromPage parameter and the bottom tab switch with its icon swap.
 */
package kd.occ.ocdma.formplugin.home;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.occ.ocdma.formplugin.Taps;

class HomeIndexPluginTest {

    @Test
    void miniMallWithoutTheServiceConfirmsThenLogsOut() throws Exception {
        // The mini mall frame must show an OK-only confirm and log out once it is confirmed.
        Host host = Taps.run("open ocdma_mallhomeindex");
        assertShown(host, "[ocdma_mallhomeindex] confirm (OK): 灰度发布中，未开通服务，不能使用！");
        Taps.more(host, "confirm OK");
        assertShown(host, "[ocdma_mallhomeindex] client command logout [\"ocdma_mallhomeindex\"]");
    }

    @Test
    void cartBadgeCountsTheCartRowsOfTheLoginChannel() throws Exception {
        assertShown(Taps.run("open ocdma_homeindex"), "[ocdma_homeindex] badge cart = 2");
    }

    @Test
    void startTabIsHomeUnlessComingFromTheOrderAddPage() throws Exception {
        Host host = Taps.run("open ocdma_homeindex");
        assertShown(host, "[ocdma_home] opened from ocdma_homeindex (InContainer in show, ADDNEW) {}");
        // Opening from the sale order add page selects the saleorder tab and puts the sale order
        // list on top.
        host = Taps.run("open ocdma_homeindex fromPage=ocdma_saleorder_add");
        assertShown(host, "[ocdma_homeindex] selectedindex = saleorder");
        assertEquals("ocdma_saleorder_list", host.top().getEntityId());
    }

    @Test
    void bottomTabSwitchSwapsTheIconsAndTheSameTabDoesNothing() throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "op mine");
        assertShown(host, "[ocdma_homeindex] hide mine,home_s");
        assertShown(host, "[ocdma_homeindex] show mine_s,home");
        // The log size is taken so that only lines logged by the repeated click are checked for
        // icon changes.
        int shown = host.log().size();
        Taps.more(host, "op mine");
        assertEquals("mine", host.viewOf("selectedindex").getModel().getValue("selectedindex"));
        assertTrue(host.log().stream().skip(shown).noneMatch(line -> line.contains("] hide ")));
    }
}
