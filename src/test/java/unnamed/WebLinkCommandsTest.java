package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The link commands of a page, and links of registered schemes going to their handlers. */
public class WebLinkCommandsTest {
    @Test
    public void linkCommands() throws Exception {
        Harness.startAtHome();
        WebScreen web = WebScreen.getInstance();
        web.openUrl("http://127.0.0.1:" + Harness.server.httpPort + "/pages/index.html", true);
        WebOpenPageTest.page("Stand-in pages");
        Harness.follow("Link commands");
        BrowserPage page = WebOpenPageTest.page("Link commands");
        Harness.follow("Message box");
        Harness.waitFor("the message box", () -> "Hello from the page".equals(Harness.message()));
        page.clearTitle();
        Widget bottom = Harness.item(page, "Bottom of the page");
        Harness.waitFor("the page laid out", () -> bottom.startY > 0);
        Harness.follow("To the bottom");
        Harness.waitFor("the anchor scrolled to", () -> page.scrollOffset > 0);

        Harness.follow("Open the second page in a new tab");
        BrowserPage second = WebOpenPageTest.page("Second page");
        assertEquals(2, web.pages.size());
        web.moveTab(second.tab, page.tab);
        WebOpenPageTest.page("Link commands");
        Harness.follow("The second page as an overlay");
        Harness.waitFor("the overlay", () -> Harness.screen() instanceof BrowserPage && ((BrowserPage) Harness.screen()).parent == page
                && "Second page".equals(Harness.screen().getTitle()));

        page.showOnDisplay();
        WebOpenPageTest.page("Link commands");
        Harness.follow("Mail bob");
        Harness.waitFor("the mail composer", () -> Harness.screen() instanceof ComposeEmailScreen);
        page.showOnDisplay();
        WebOpenPageTest.page("Link commands");
        Harness.follow("Home");
        Harness.waitFor("the home page", () -> HomePortal.getInstance().browser.currentPage.isCurrent());

        page.showOnDisplay();
        WebOpenPageTest.page("Link commands");
        Harness.follow("Reload");
        Harness.waitFor("the page reloaded", () -> !page.items.isEmpty() && Harness.item(page, "Bottom of the page") != bottom);
        Harness.follow("Back");
        Harness.waitFor("back from the anchor", () -> page.scrollOffset == 0);
        Harness.follow("Back");
        WebOpenPageTest.page("Stand-in pages");
        Harness.follow("Link commands");
        WebOpenPageTest.page("Link commands");
        Harness.follow("Close the tab");
        Harness.waitFor("the tab closed", () -> web.pages.size() == 1 && !page.isCurrent());
    }
}
