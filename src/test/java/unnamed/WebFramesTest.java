package unnamed;

import org.junit.Test;

/** A page with a frame set shows each frame's page as a tab of its strip. */
public class WebFramesTest {
    @Test
    public void frames() throws Exception {
        Harness.startAtHome();
        WebScreen.getInstance().openUrl("http://127.0.0.1:" + Harness.server.httpPort + "/pages/frames.html", true);
        Harness.waitFor("a frame shown", () -> Harness.screen() instanceof BrowserPage && ((BrowserPage) Harness.screen()).tab.overlay != null);
        TabStrip strip = ((BrowserPage) Harness.screen()).tab.overlay;
        Harness.waitFor("both frames", () -> strip.widgets.size() == 2);
        Harness.waitFor("the first frame's page", () -> Harness.text(strip.getCurrentEntry().panel.currentPage).contains("Second page")
                && strip.getCurrentEntry().panel.currentPage.isCurrent());
        strip.handleKey(5);
        Harness.waitFor("the second frame's page", () -> strip.getCurrentEntry().panel.currentPage.isCurrent()
                && Harness.text(strip.getCurrentEntry().panel.currentPage).contains("The end of the second page"));

        // a frame without a strip splices its page's items into the page; an empty page adds none and the page paints again
        UiKit.pages((session, url, params) -> url.endsWith("empty") ? "<title>Empty</title>"
                : "<title>Bare</title><p>Above</p><frame src=\"moapp:uitest:empty\" title=\"E\"/><p>Below</p>");
        WebScreen.getInstance().openUrl("moapp:uitest:bare", true);
        BrowserPage bare = UiKit.page("Bare");
        GroupEntry frame = (GroupEntry) bare.items.elementAt(1);
        Harness.waitFor("the empty frame spliced in", () -> !frame.panel.isLoading() && bare.canRepaint);
    }
}
