package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Open a link in a new tab, switch to it, close it; "Open in tab: Always"; a closed tab stays closed. */
public class WebTabsTest {
    @Test
    public void tabs() throws Exception {
        Harness.startAtHome();
        WebScreen web = WebScreen.getInstance();
        // a tab closed (Options, Close) is not shown again: Back to Home, then Web shows the Web screen
        Harness.follow("Web");
        Harness.waitFor("the hot links", () -> web.isCurrent() && Harness.text(web).contains("Stand-in pages"));
        Harness.follow("Stand-in pages");
        WebOpenPageTest.page("Stand-in pages");
        Harness.command("Close");
        Harness.waitFor("the Web screen", () -> web.isCurrent() && web.pages.isEmpty());
        UiKit.keys(UiKit.SOFT_RIGHT);
        Harness.waitFor("the home page", () -> HomePortal.getInstance().getHomePage().isCurrent());
        Harness.follow("Web");
        Harness.steady();
        assertTrue(Harness.describe(), web.isCurrent());

        web.openUrl("http://127.0.0.1:" + Harness.server.httpPort + "/pages/index.html", true);
        BrowserPage index = WebOpenPageTest.page("Stand-in pages");
        index.selectItem(Harness.item(index, "Second page"));
        index.commandAction(BrowserPage.openInTabCommand, BaseScreen.display);
        Harness.waitFor("a second tab", () -> web.pages.size() == 2 && "Second page".equals(((PageController) web.pages.elementAt(1)).currentPage.getTitle()));
        PageController second = (PageController) web.pages.elementAt(1);
        assertTrue(Harness.describe(), index.isCurrent());
        index.commandAction(new MenuItem(0, "Second page", 1, 1, second), BaseScreen.display);
        Harness.waitFor("the second tab shown", () -> second.currentPage.isCurrent());
        second.currentPage.commandAction(BrowserPage.closeCommand, BaseScreen.display);
        Harness.waitFor("the tab closed", () -> web.pages.size() == 1 && index.isCurrent());
        WebOpenPageTest.page("Stand-in pages");

        index.commandAction(BrowserPage.openInTabToggle, BaseScreen.display);
        assertEquals("1", ConfigStore.loadConfig("WEB_ALWAYS_OPEN_IN_TAB"));
        Harness.follow("Images");
        Harness.waitFor("the link in a new tab", () -> web.pages.size() == 2 && "Images".equals(((PageController) web.pages.elementAt(1)).currentPage.getTitle()));
        index.commandAction(BrowserPage.homepageCommand, BaseScreen.display);
        Harness.waitFor("both tabs listed", () -> web.isCurrent()
                && web.items.indexOf(Harness.field(web, "tabsFooter")) - web.items.indexOf(Harness.field(web, "tabsHeader")) == 3);
    }
}
