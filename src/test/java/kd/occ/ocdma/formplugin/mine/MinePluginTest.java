/*
 * Opens the "mine" page of the home frame and checks how it shows the logged-in channel, its
 * supplier, the user name and the order counts, and how edits to the channel and supplier fields
 * react. Most tests run a single command script through Taps.run, and some continue on the same
 * host with Taps.more. B2BUserHelper is read directly to confirm that a channel change also moves
 * the login channel and supply relation.
 */
package kd.occ.ocdma.formplugin.mine;

import static kd.occ.ocdma.formplugin.Taps.assertShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocdma.formplugin.Taps;

class MinePluginTest {

    @Test
    void myPageShowsTheLoginChannelAndSupplier() throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "op mine");
        assertShown(host, "[ocdma_mine] channelid = ocdbd_channel#11(Hangzhou Store)");
        assertShown(host, "[ocdma_mine] supplierid = ocdbd_channel_authorize#201(SR201)");
    }

    @Test
    void myPageShowsTheLoginUsersName() throws Exception {
        assertShown(Taps.run("open ocdma_homeindex", "op mine"), "[ocdma_mine] label username = Li Lei");
    }

    @Test
    void orderShortcutsCountTheOrdersOfTheChannelOnThePage() throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "op mine");
        // Badges b, c and d count the orders of channel 11 for each shortcut key. d is 0 here and
        // becomes 1 once channel 12 is chosen.
        assertShown(host, "[ocdma_mine] badge b = 1");
        assertShown(host, "[ocdma_mine] badge c = 3");
        assertShown(host, "[ocdma_mine] badge d = 0");
        // Going to home and back to mine reloads the page, so the badges are counted again for the
        // new channel.
        Taps.more(host, "set channelid 12", "op home", "op mine");
        assertShown(host, "[ocdma_mine] badge d = 1");
    }

    @Test
    void aUserWithoutChannelIsToldToAskTheAdministratorAndGetsNoCounts() throws Exception {
        // "user 2" switches to a user with no channel before the frame opens. The page then shows
        // a tip to contact the administrator and logs no badge line.
        Host host = Taps.run("user 2", "open ocdma_homeindex", "op mine");
        assertShown(host, "[ocdma_mine] tip: 未设置渠道用户，请联系管理员到渠道客户中心-渠道用户设置渠道用户信息！");
        assertTrue(host.log().stream().noneMatch(line -> line.startsWith("[ocdma_mine] badge")));
    }

    @Test
    void orderShortcutOpensTheOrderListInTheFrame() throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "op mine", "click c");
        // The order list opens inside the frame's show container with the clicked key passed as
        // opkey, and the frame switches its selected index to saleorder.
        assertShown(host, "[ocdma_saleorder_list] opened from ocdma_homeindex (InContainer in show, ADDNEW) {\"opkey\":\"c\"} - a form this app does not hold");
        assertShown(host, "[ocdma_homeindex] show saleorder_s,mine");
        assertShown(host, "[ocdma_homeindex] selectedindex = saleorder");
    }

    @Test
    void logOutLeavesTheHomeFrame() throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "op mine", "click logout");
        assertShown(host, "[ocdma_mine] client command logout [\"ocdma_homeindex\"]");
    }

    @Test
    void switchingChannelPicksItsSupplierForTheLoginCustomer() throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "op mine", "set channelid 12");
        assertShown(host, "[ocdma_mine] supplierid = ocdbd_channel_authorize#202(SR202)");
        assertEquals(12L, B2BUserHelper.getLoginChannelId());
        assertEquals(202L, B2BUserHelper.getLoginSupplyRelationId());
        Taps.more(host, "set channelid 13");
        // Channel 13 has no supply relation for the login customer here, so the supplier field
        // clears and the login supply relation id reads 0.
        assertShown(host, "[ocdma_mine] supplierid = null");
        assertEquals(0L, B2BUserHelper.getLoginSupplyRelationId());
        Taps.more(host, "set channelid null");
        // Clearing the channel gives a tip asking the user to choose the current channel.
        assertShown(host, "[ocdma_mine] tip: 请选择当前渠道。");
    }

    @Test
    void supplierNeedsAChannelFirst() throws Exception {
        Host host = Taps.run("open ocdma_homeindex", "op mine", "f7 supplierid");
        // With channel 11 set, the supplier picker lists only that channel's relation, 201.
        assertShown(host, "[ocdma_mine] f7 supplierid ocdbd_channel_authorize {}:\n  ocdbd_channel_authorize#201(SR201)");
        // With no channel, the supplier picker is cancelled and a tip asks for a channel first.
        // Once channel 11 is back, clearing the supplier asks for a supplier instead.
        Taps.more(host, "set channelid null", "f7 supplierid", "set supplierid null");
        assertShown(host, "[ocdma_mine] f7 supplierid cancelled");
        assertShown(host, "[ocdma_mine] tip: 请先选择当前渠道。");
        Taps.more(host, "set channelid 11", "set supplierid null");
        assertShown(host, "[ocdma_mine] tip: 请选择供货方。");
    }
}
