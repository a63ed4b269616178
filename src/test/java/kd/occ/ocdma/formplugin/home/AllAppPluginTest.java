/*
 * Tests that picking a shortcut in the all-apps form returns its key to the opener and closes the
 * form.
 */
package kd.occ.ocdma.formplugin.home;

import static kd.occ.ocdma.formplugin.Taps.assertShown;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.occ.ocdma.formplugin.Taps;

class AllAppPluginTest {

    @Test
    void pickedShortcutGoesBackToTheOpener() throws Exception {
        Host host = Taps.run("open ocdma_allapp", "click instockserivce");
        assertShown(host, "[ocdma_allapp] returns \"instockserivce\"");
        assertShown(host, "[ocdma_allapp] closed");
    }
}
