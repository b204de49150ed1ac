package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Open a page by address and by search, follow a link, Back and Go forward, Copy page URL, Refresh. */
public class WebOpenPageTest {
    /** Waits for the page with the title to be shown and parsed (parseDocument holds the page's lock). */
    static BrowserPage page(String title) throws Exception {
        Harness.waitFor("the page " + title, () -> Harness.screen() instanceof BrowserPage && title.equals(Harness.screen().getTitle())
                && !((BrowserPage) Harness.screen()).items.isEmpty() && !((BrowserPage) Harness.screen()).tab.isLoading());
        Harness.steady();
        BrowserPage page = (BrowserPage) Harness.screen();
        synchronized (page) {
            return page;
        }
    }

    @Test
    public void browse() throws Exception {
        Harness.startAtHome();
        WebScreen web = WebScreen.getInstance();
        web.showOnDisplay();
        LinkWidget address = (LinkWidget) Harness.field(web, "addressField");
        String index = "http://127.0.0.1:" + Harness.server.httpPort + "/pages/index.html";
        address.setText(index.substring("http://".length()));
        web.fireItemChange(address);
        page("Stand-in pages");
        Harness.follow("Second page");
        BrowserPage second = page("Second page");
        second.commandAction(ListScreen.backCommand, BaseScreen.display);
        page("Stand-in pages").commandAction(BrowserPage.goForwardCommand, BaseScreen.display);
        page("Second page").commandAction(BrowserPage.copyUrlCommand, BaseScreen.display);
        assertEquals(index.replace("index", "page2"), EditorTextBox.clipboard);
        Widget before = Harness.item(page("Second page"), "A page reached");
        page("Second page").commandAction(BrowserPage.refreshCommand, BaseScreen.display);
        Harness.waitFor("the page refreshed", () -> Harness.text((ListScreen) Harness.screen()).contains("A page reached")
                && Harness.item((ListScreen) Harness.screen(), "A page reached") != before);

        web.showOnDisplay();
        LinkWidget search = (LinkWidget) Harness.field(web, "searchField");
        search.setText("overlay");
        web.fireItemChange(search);
        page("Search: overlay");
        Harness.follow("Link commands");
        page("Link commands");
    }
}
