package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A page script counts visits in db, reads the time and asks the stand-in through view.sendRequest. */
public class WebScriptTest {
    @Test
    public void pageScriptRuns() throws Exception {
        Harness.startAtHome();
        String url = "http://127.0.0.1:" + Harness.server.httpPort + "/pages/script.html";
        WebScreen.getInstance().openUrl(url, true);
        WebOpenPageTest.page("Page script");
        Harness.waitFor("the script's reply", () -> Harness.text((BrowserPage) Harness.screen()).contains("for alice"));
        String text = Harness.text((BrowserPage) Harness.screen());
        long sent = Long.parseLong(text.replaceAll("(?s).*echo (\\d+) for alice.*", "$1"));
        assertTrue(text, text.contains("Visits: 1") && Math.abs(System.currentTimeMillis() / 1000 - sent) < 60);
        WebScreen.getInstance().openUrl(url + "?again", true);
        Harness.waitFor("the second visit counted", () -> Harness.text((BrowserPage) Harness.screen()).contains("Visits: 2"));
    }
}
