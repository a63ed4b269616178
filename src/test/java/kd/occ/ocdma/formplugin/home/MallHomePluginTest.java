/*
 * Drives the mall tab of the home frame through scripted commands, then checks the lines the host
 * logs and the page cache and model of the frame view. Each test starts from mallTab, which opens
 * the home index form and runs the mall operation before any extra commands, so every assertion
 * reads state produced after the mall page has been bound. The tests cover bound labels, the
 * sales-date filter, shortcuts that switch frame tabs and shortcuts that open floating forms.
 */
package kd.occ.ocdma.formplugin.home;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.IPageCache;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class MallHomePluginTest {

    /**
     * Extra commands run on the same host after the mall operation, so later Taps.more calls in a
     * test keep building on that one session.
     */
    private static Host mallTab(String... commands) throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "op mall");
        Taps.more(host, commands);
        return host;
    }

    @Test
    void bindLoadsBannerRelationWindowsBalancesAndFollows() throws Exception {
        Host host = mallTab();
        assertShown(host, "[ocdma_mallhome] carousel carouselfigureap shows ocdma_banner");
        assertShown(host, "[ocdma_mallhome] supplyrelationid = ocdbd_channel_authorize#201(SR201)");
        // The show-window form is matched by its prefix and one JSON fragment, so the test pins
        // only the title and not the other parameters on that line.
        assertTrue(host.log().stream().anyMatch(line -> line.startsWith("[ocdma_showwindow] opened from ocdma_mallhome") && line.contains("\"title\":\"Teaware\"")));
        assertShown(host, "[ocdma_mallhome] label prepaymentamount = 1200.50");
        assertShown(host, "[ocdma_mallhome] label rebateamount = 350.25");
        assertShown(host, "[ocdma_mallhome] label followmessage = 2");
        // The activity count is asserted only after the promotion goods callback, not right after
        // binding.
        Taps.more(host, "callback promotiongoods");
        assertShown(host, "[ocdma_mallhome] label activitymessage = 1");
    }

    @Test
    void salesOfTheSaleChannelByTheChosenDates() throws Exception {
        Host host = mallTab();
        // Before any date choice is set, no channel sales quantity label is logged at all, which
        // is different from a label that shows zero.
        assertTrue(host.log().stream().noneMatch(line -> line.startsWith("[ocdma_mallhome] label channelsaleqty")));
        Taps.more(host, "set saledateselect E");
        assertShown(host, "[ocdma_mallhome] label channelsaleqty = 4");
        assertShown(host, "[ocdma_mallhome] label channelsaleamount = 80");
        // The stored record is edited in the middle of the session, and the quantity checked after
        // choosing option B reflects that edited business date.
        Store.find("occbo_salevolume", 1204L).set("bizdate", Store.find("occbo_salevolume", 1202L).get("bizdate"));
        Taps.more(host, "set saledateselect B");
        assertShown(host, "[ocdma_mallhome] label channelsaleqty = 0");
    }

    @Test
    void shortcutsIntoTheFrameTabsLeaveTheirFlags() throws Exception {
        // Each shortcut moves the frame off the mall tab, so "op mall" is replayed between clicks
        // to return to it. The three flags then build up in one page cache of the frame view.
        Host host = mallTab("click activity", "op mall", "click follow", "op mall", "click ordersign", "op mall", "click buyagain");
        IPageCache frameCache = host.viewOf("selectedindex").getPageCache();
        assertEquals("true", frameCache.get("isFromHomePromotion"));
        assertEquals("true", frameCache.get("isFromHomeAttention"));
        assertEquals("true", frameCache.get("ordersign"));
        // The last click, buyagain, leaves the frame's selected tab on saleorder.
        assertEquals("saleorder", host.viewOf("selectedindex").getModel().getValue("selectedindex"));
    }

    @Test
    void shortcutsThatOpenForms() throws Exception {
        Host host = mallTab("click rebatedetail", "click moneyincome", "click costapply", "click deliveryconfirm",
                "click channelsaleqtypanel", "click channelsaleamountpanel");
        // The expected line ends with a note that the target form is not held by this app, so only
        // the open request and its parameters are checked.
        assertShown(host, "[ocdma_amountindex] opened from ocdma_mallhome (Floating, ADDNEW) {\"view\":\"paymenthistory\"} - a form this app does not hold");
        assertShown(host, "[ocdma_marketcost_apply] opened from ocdma_mallhome (Floating, ADDNEW) {} - a form this app does not hold");
        // The sales quantity panel and the sales amount panel both open the same report, so
        // exactly two matching lines are expected.
        assertEquals(2, host.log().stream().filter(line -> line.startsWith("[ocdma_salevolumerpt] opened from ocdma_mallhome (Floating")).count());
        assertTrue(host.log().stream().anyMatch(line -> line.startsWith("[ocdma_deliveryconfirm] opened from ocdma_mallhome (Floating")));
    }

    @Test
    void allAppsLauncherRunsTheOperationOfTheReturnedKey() throws Exception {
        // The launcher returns the key valetorderlist, and the test checks that running that key's
        // operation opens the valet order list as a floating form.
        Host host = mallTab("click allapp", "click valetorderlist");
        assertTrue(host.log().stream().anyMatch(line -> line.startsWith("[ocdma_valetorder_list] opened from ocdma_mallhome (Floating")));
    }
}
