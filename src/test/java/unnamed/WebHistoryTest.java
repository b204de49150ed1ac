package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Visited pages are listed in History, newest first, and one reopens in a tab. */
public class WebHistoryTest {
    @Test
    public void history() throws Exception {
        Harness.startAtHome();
        WebScreen web = WebScreen.getInstance();
        web.openUrl("http://127.0.0.1:" + Harness.server.httpPort + "/pages/index.html", true);
        WebOpenPageTest.page("Stand-in pages");
        Harness.follow("Second page");
        WebOpenPageTest.page("Second page");
        HistoryScreen history = HistoryScreen.getInstance();
        history.showOnDisplay();
        Harness.waitFor("the visited pages", () -> history.items.size() == 2);
        assertEquals("Second page\nStand-in pages\n", Harness.text(history));
        history.selectItem(Harness.item(history, "Stand-in pages"));
        history.commandAction(history.defaultCommand, BaseScreen.display);
        WebOpenPageTest.page("Stand-in pages");
        assertEquals(2, web.pages.size());
    }
}
