package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A server message box (sysinfo kind 5) opens a screen with its title and text. */
public class CoreSysInfoTest {
    @Test
    public void serverMessageBox() throws Exception {
        Harness.startAtHome();
        assertTrue(Harness.server.sysinfo("alice", "Service notice", "The stand-in restarts at noon."));
        Harness.waitFor("the message screen", () -> "Service notice".equals(Harness.screen().getTitle()));
        assertTrue(Harness.text((ListScreen) Harness.screen()).contains("The stand-in restarts at noon."));
    }
}
