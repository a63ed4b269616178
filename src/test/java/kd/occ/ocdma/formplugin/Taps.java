package kd.occ.ocdma.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.host.Host;
import kd.bos.host.Store;

/** Drives forms through the host runner on the demo data, as a user's taps would. */
public final class Taps {
    private Taps() {
    }

    /** A fresh store with the demo data, user 1 logged in, then the commands. */
    public static Host run(String... commands) throws Exception {
        Store.clear();
        Host host = new Host();
        host.run("data stubs/data/demo.json");
        host.run("user 1");
        more(host, commands);
        return host;
    }

    public static void more(Host host, String... commands) throws Exception {
        for (String command : commands) {
            host.run(command);
        }
    }

    public static void assertShown(Host host, String line) {
        List<String> log = host.log();
        assertTrue(log.contains(line), () -> "not shown: " + line + "\nshown:\n" + String.join("\n", log));
    }

    public static void assertNotShown(Host host, String line) {
        assertTrue(!host.log().contains(line), () -> "shown: " + line);
    }
}
