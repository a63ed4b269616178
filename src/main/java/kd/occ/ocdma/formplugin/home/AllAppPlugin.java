/*
 * A mobile all-apps panel. Clicking any of the fourteen registered entries returns that control's
 * key to the parent view and closes this panel. The parent decides what to open, and super.click
 * still runs for every click.
 */
package kd.occ.ocdma.formplugin.home;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class AllAppPlugin extends OcdmaFormMobPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("mall", "saleorder", "ordersign", "moneyincome", "returnorder",
                "mybalance", "deliveryconfirm", "deliveryserivce", "instockserivce", "outstockserivce",
                "salevolumebill", "channelsalerpt", "valetorderlist", "channelinvserivce");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        switch(key) {
            case "valetorderlist":
            case "salevolumebill":
            case "channelsalerpt":
            case "channelinvserivce":
            case "instockserivce":
            case "outstockserivce":
            case "returnorder":
            case "saleorder":
            case "ordersign":
            case "deliveryserivce":
            case "deliveryconfirm":
            case "mybalance":
            case "moneyincome":
            case "mall":
                // Only the bare key, such as "mall", is handed back. A key outside these cases
                // falls to default and leaves the panel open.
                this.getView().returnDataToParent(key);
                this.getView().close();
                break;
            default:
                break;
        }
        // Runs for every click, including ones that have already closed the view.
        super.click(evt);
    }
}
