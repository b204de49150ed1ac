package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A page names a push port; a push shows a message on that page, or an alert row at home that opens its page. */
public class WebPushTest {
    @Test
    public void push() throws Exception {
        Harness.startAtHome();
        String pages = "http://127.0.0.1:" + Harness.server.httpPort + "/pages/";
        WebScreen.getInstance().openUrl(pages + "push.html", true);
        WebOpenPageTest.page("Push");
        Harness.follow("Ask the stand-in for a push");
        WebOpenPageTest.page("Push requested");
        Harness.waitFor("the push's message on the page", () -> "News".equals(Harness.message()));
        Harness.command("OK");
        Harness.waitFor("the message box closed", () -> Harness.message() == null);

        ListScreen.dispatchProtocol("mohomepage:GoHome");
        BrowserPage home = HomePortal.getInstance().browser.currentPage;
        Harness.waitFor("the home page", () -> home.isCurrent());
        assertTrue(((standin.WebService) Harness.server.services.get(0x1d)).push("alice", "news", "Evening news", pages + "page2.html"));
        Harness.waitFor("the alert row", () -> Harness.text(home).contains("Evening news"));
        Harness.follow("Evening news");
        WebOpenPageTest.page("Second page");
    }
}
