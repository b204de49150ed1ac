package unnamed;

import org.junit.Test;

/** Issue 6, job 10: a page with a frame set shows each frame's page as a tab of its strip. */
public class WebFramesTest {
    @Test
    public void frames() throws Exception {
        Harness.startAtHome();
        WebScreen.getInstance().openUrl("http://127.0.0.1:" + Harness.server.httpPort + "/pages/frames.html", true);
        Harness.waitFor("a frame shown", () -> Harness.screen() instanceof BrowserPage && ((BrowserPage) Harness.screen()).tab.overlay != null);
        PageView strip = ((BrowserPage) Harness.screen()).tab.overlay;
        Harness.waitFor("both frames", () -> strip.widgets.size() == 2);
        Harness.waitFor("the first frame's page", () -> Harness.text(strip.getCurrentEntry().panel.currentPage).contains("Second page")
                && strip.getCurrentEntry().panel.currentPage.isCurrent());
        strip.handleKey(5);
        Harness.waitFor("the second frame's page", () -> strip.getCurrentEntry().panel.currentPage.isCurrent()
                && Harness.text(strip.getCurrentEntry().panel.currentPage).contains("The end of the second page"));
    }
}
