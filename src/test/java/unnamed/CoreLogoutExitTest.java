package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Logout goes back to the welcome screen and ends the session; Exit saves the visited URLs and clears stale stores. */
public class CoreLogoutExitTest {
    @Test
    public void logoutThenExit() throws Exception {
        Harness.startAtHome();
        WebScreen.getInstance().openUrl("http://127.0.0.1:" + Harness.server.httpPort + "/pages/index.html", true);
        Harness.waitFor("the stand-in pages", () -> Harness.screen() instanceof BrowserPage
                && Harness.text((ListScreen) Harness.screen()).contains("Second page"));
        Harness.follow("Second page");
        WebOpenPageTest.page("Second page");
        Harness.command("Close");
        Harness.waitFor("the home page", () -> HomePortal.getInstance().getHomePage().isCurrent());
        Harness.command("Logout");
        assertEquals("Confirm to logout?", Harness.message());
        Harness.command("Yes");
        Harness.waitFor("the welcome screen", () -> Harness.screen() instanceof WelcomeScreen);
        Harness.waitFor("the session to end", () -> Harness.server.session("alice") == null);

        RecordStore.openRecordStore("C_1", true).closeRecordStore(); // a cache store left from an earlier run
        Harness.follow("Exit");
        Harness.waitFor("the visited URLs", () -> RecordStoreWrapper.readFirstRecord("VisitedUrls") != null);
        String visited = new String(RecordStoreWrapper.readFirstRecord("VisitedUrls"), "UTF-8");
        assertTrue(visited, visited.contains("/pages/page2.html\n"));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("C_1"));
    }
}
