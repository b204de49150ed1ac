package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import Main.MORANGE;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 4: rules the jobs rest on: framing past an undersized frame, and the config store's records. */
public class CoreRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.startAtHome();
    }

    @Test
    public void undersizedFrameIsDroppedAndTheNextOneRead() throws Exception {
        standin.Session session = Harness.server.session("alice");
        session.send(0, 1, null, new byte[0]); // a bare 12-byte header: the client drops frames under 13 bytes
        Harness.server.sysinfo("alice", "After", "the short frame");
        Harness.waitFor("the message screen", () -> "After".equals(Harness.screen().getTitle()));
        assertSame(session, Harness.server.session("alice"));
        assertEquals(true, MORANGE.instance.isConnected());
    }

    @Test
    public void configKeysAreWholeAndValuesKept() throws Exception {
        ConfigStore.saveConfig("NOTE", "a=b \u00fc");
        ConfigStore.saveConfig("NOTE_2", "other");
        ConfigStore.saveConfig("NOTE", "c");
        assertEquals("c", ConfigStore.loadConfig("NOTE"));
        assertEquals("other", ConfigStore.loadConfig("NOTE_2"));
        ConfigStore.saveConfig("NOTE_2", "x=y \u00fc");
        assertEquals("x=y \u00fc", ConfigStore.loadConfig("NOTE_2"));
        assertEquals("c", ConfigStore.loadConfig("NOTE"));
        assertEquals("fallback", ConfigStore.loadConfigWithDefault("NOTE_3", "fallback"));
    }
}
