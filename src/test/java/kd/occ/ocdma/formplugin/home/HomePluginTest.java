/*
 * Tests the home page inside the frame: banner source, supply relation, showcase windows,
 * balances, sales, stock, follow and promotion counts and the shortcuts that switch tabs or open
 * forms. Most checks match exact log lines, and several tests change Store rows or the frame's
 * page cache before opening so the home page loads from that changed data.
 */
package kd.occ.ocdma.formplugin.home;

import static kd.occ.ocdma.formplugin.Taps.assertNotShown;
import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IPageCache;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.occ.ocdma.formplugin.Taps;

class HomePluginTest {

    /**
     * Expected log line of the Tea showcase window for items 501 and 502 with qty 0; the trailing
     * text is what the host logs for a form it does not hold.
     */
    private static final String TEA_WINDOW = "[ocdma_showwindow] opened from ocdma_home (NewTabPage in showwindow, ADDNEW) {\"supplyRelationId\":201,"
            + "\"itemList\":[{\"number\":\"I501\",\"saleorgid\":100,\"saleCustomerId\":10,\"qty\":0,\"supplyRelation\":\"B\",\"name\":\"Green Tea\",\"id\":501},"
            + "{\"number\":\"I502\",\"saleorgid\":100,\"saleCustomerId\":10,\"qty\":0,\"supplyRelation\":\"B\",\"name\":\"Black Tea\",\"id\":502}],\"title\":\"Tea\"}"
            + " - a form this app does not hold";

    @Test
    void bannerComesFromTheFramesBannerData() throws Exception {
        assertShown(Taps.run("open ocdma_homeindex"), "[ocdma_home] carousel carouselfigureap shows ocdma_banner");
        assertShown(Taps.run("open ocdma_mallhomeindex"), "[ocdma_home] carousel carouselfigureap shows ocdma_mallbanner");
    }

    @Test
    void supplyRelationIsLoadedAndWithoutOneNothingElseLoads() throws Exception {
        assertShown(Taps.run("open ocdma_homeindex"), "[ocdma_home] supplyrelationid = ocdbd_channel_authorize#201(SR201)");
        // With the login customer's supplier cleared, a fresh host gets the missing-relation tip
        // and no label is set.
        Store.find("ocepfp_logincustomer", 401L).set("supplierid", null);
        Host host = new Host();
        Taps.more(host, "open ocdma_homeindex");
        assertShown(host, "[ocdma_home] tip: 未设置渠道订货关系，请联系管理员设置订货关系！");
        assertTrue(host.log().stream().noneMatch(line -> line.contains("label")));
    }

    @Test
    void showcaseWindowsPerEnabledItemTypeInLevelOrderOrMostOrderedGoods() throws Exception {
        Host host = Taps.run("open ocdma_homeindex");
        // Builds the Teaware window line from TEA_WINDOW by swapping in its title and the single
        // item 503; it must come earlier in the log than the Tea window.
        int teaware = host.log().indexOf(TEA_WINDOW.replace("Tea\"}", "Teaware\"}").replaceAll("\\[\\{.*\\}\\]", "[{\"number\":\"I503\",\"saleorgid\":100,"
                + "\"saleCustomerId\":10,\"qty\":0,\"supplyRelation\":\"B\",\"name\":\"Teapot\",\"id\":503}]"));
        assertTrue(teaware >= 0 && teaware < host.log().indexOf(TEA_WINDOW), String.join("\n", host.log()));
        // The Hidden item type must get no window.
        assertNotShown(host, TEA_WINDOW.replace("\"Tea\"", "\"Hidden\""));
        host = Taps.run();
        // An order 1199 copied from 1101 but with sale channel 12 is stored before the mall home
        // opens, which must show the most-ordered window with 501 at qty 10 and 503 at qty 5.
        DynamicObject otherSupplier = Store.find("ocbsoc_saleorder", 1101L).copy();
        otherSupplier.set("id", 1199L);
        otherSupplier.set("salechannelid", Store.find("ocdbd_channel", 12L));
        Store.put(otherSupplier);
        Taps.more(host, "open ocdma_mallhomeindex");
        assertShown(host, "[ocdma_showwindow] opened from ocdma_home (NewTabPage in showwindow, ADDNEW) {\"supplyRelationId\":201,\"itemList\":["
                + "{\"number\":\"I501\",\"saleorgid\":100,\"saleCustomerId\":10,\"qty\":10,\"supplyRelation\":\"B\",\"name\":\"Green Tea\",\"id\":501},"
                + "{\"number\":\"I503\",\"saleorgid\":100,\"saleCustomerId\":10,\"qty\":5,\"supplyRelation\":\"B\",\"name\":\"Teapot\",\"id\":503}],"
                + "\"title\":\"最近一个月订货量最多的商品\"} - a form this app does not hold");
    }

    @Test
    void showcaseIsCachedPerOrderChannel() throws Exception {
        Host host = Taps.run("open ocdma_homeindex");
        // Item 502 is removed after the first load, yet returning to home must log the same Tea
        // window again, so it comes from the cache, not a new read.
        Store.remove("ocdbd_iteminfo", 502L);
        Taps.more(host, "op mall", "op home");
        assertEquals(2, host.log().stream().filter(TEA_WINDOW::equals).count());
    }

    @Test
    void rebateAndPrepaymentBalancesOfTheBalanceChannel() throws Exception {
        Host host = Taps.run("open ocdma_homeindex");
        assertShown(host, "[ocdma_home] label prepaymentamount = 1200.50");
        assertShown(host, "[ocdma_home] label rebateamount = 350.25");
        host = Taps.run();
        // With accounts 1002 and 1003 gone, the rebate label shows 0.00 on both home pages rather
        // than staying unset.
        Store.remove("occba_account", 1002L);
        Store.remove("occba_account", 1003L);
        Taps.more(host, "open ocdma_homeindex", "op mall");
        assertShown(host, "[ocdma_home] label rebateamount = 0.00");
        assertShown(host, "[ocdma_mallhome] label rebateamount = 0.00");
    }

    @Test
    void channelSalesOfTodayWeekAndMonthFromAuditedBills() throws Exception {
        Host host = Taps.run("open ocdma_homeindex");
        assertShown(host, "[ocdma_home] label channelsaleqty = 3");
        // Amounts are shown with a grouping comma and two decimals.
        assertShown(host, "[ocdma_home] label channelsaleamount = 1,280.50");
        assertShown(host, "[ocdma_home] label monthsaleamount = 1,280.50");
        // Marking sale volume 1203 audited before switching to the week view brings the week
        // quantity to 12.
        Store.find("occbo_salevolume", 1203L).set("billstatus", "C");
        Taps.more(host, "set saledateselect B");
        assertShown(host, "[ocdma_home] label weeksaleqty = 12");
    }

    @Test
    void myStockAndSubordinateStock() throws Exception {
        Host host = Taps.run("open ocdma_homeindex");
        assertShown(host, "[ocdma_home] label invqty = 22");
        assertShown(host, "[ocdma_home] label underinvqty = 7.5");
        IPageCache frameCache = host.viewOf("selectedindex").getPageCache();
        // Pointing the frame's channelId at 12 makes the reloaded home show 7.5, channel 12's
        // stock, as its own.
        frameCache.put("channelId", "12");
        Taps.more(host, "op mall", "op home");
        assertShown(host, "[ocdma_home] label invqty = 7.5");
    }

    @Test
    void followedItemsAmongMarketableGoods() throws Exception {
        assertShown(Taps.run("open ocdma_homeindex"), "[ocdma_home] label followmessage = 2");
        DynamicObject param = new DynamicObject(new DynamicObjectType("ocdma_sysparam"));
        param.set("itemstatuscontrol", "1");
        // A stored parameter with itemstatuscontrol 1 lowers the followed count from 2 to 1 on a
        // fresh host.
        Store.put(param);
        Host host = new Host();
        Taps.more(host, "open ocdma_homeindex");
        assertShown(host, "[ocdma_home] label followmessage = 1");
    }

    @Test
    void promotionCountAfterTheClientCallsBack() throws Exception {
        Host host = Taps.run("open ocdma_homeindex");
        // The promotion count is set only after the client calls back.
        assertShown(host, "[ocdma_home] client callback promotiongoods pending");
        Taps.more(host, "callback promotiongoods");
        assertShown(host, "[ocdma_home] label activitymessage = 1");
    }

    @Test
    void shortcutsIntoTheFrameTabsLeaveTheirFlags() throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "click buyagain");
        assertShown(host, "[ocdma_homeindex] selectedindex = saleorder");
        Taps.more(host, "op home", "click activity", "op home", "click follow", "op home", "click ordersign");
        IPageCache frameCache = host.viewOf("selectedindex").getPageCache();
        assertEquals("true", frameCache.get("isFromHomePromotion"));
        assertEquals("true", frameCache.get("isFromHomeAttention"));
        assertEquals("true", frameCache.get("ordersign"));
        // Activity and follow both select the mall tab, so it is logged twice.
        assertEquals(2, host.log().stream().filter("[ocdma_homeindex] selectedindex = mall"::equals).count());
    }

    @Test
    void shortcutsThatOpenForms() throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "click rebatedetail", "click moneyincome", "click costapply",
                "click deliveryconfirm", "click salerptdetail", "click channelinvdetail");
        // The amount index opens twice: without parameters, and with view paymenthistory.
        assertShown(host, "[ocdma_amountindex] opened from ocdma_home (Floating, ADDNEW) {} - a form this app does not hold");
        assertShown(host, "[ocdma_amountindex] opened from ocdma_home (Floating, ADDNEW) {\"view\":\"paymenthistory\"} - a form this app does not hold");
        assertShown(host, "[ocdma_marketcost_apply] opened from ocdma_home (Floating, ADDNEW) {} - a form this app does not hold");
        for (String form : new String[] {"ocdma_deliveryconfirm", "ocdma_salevolumerpt", "ocdma_channelinv"}) {
            assertTrue(host.log().stream().anyMatch(line -> line.startsWith("[" + form + "] opened from ocdma_home (Floating")), form);
        }
    }

    @Test
    void allAppsLauncherRunsTheOperationOfTheReturnedKey() throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "click allapp", "click outstockserivce");
        assertTrue(host.log().stream().anyMatch(line -> line.startsWith("[ocdma_channeloutbill_list] opened from ocdma_home (Floating")));
        Taps.more(host, "click allapp", "click mall");
        assertShown(host, "[ocdma_homeindex] selectedindex = mall");
        int shown = host.log().size();
        Taps.more(host, "op home", "click allapp", "close");
        // Closing the all-apps form without a pick must open no form from the home page except the
        // launcher itself.
        assertTrue(host.log().subList(shown, host.log().size()).stream().noneMatch(line -> line.contains("opened from ocdma_home (Floating") && !line.startsWith("[ocdma_allapp]")));
    }
}
