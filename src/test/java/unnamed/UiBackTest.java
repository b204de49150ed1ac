package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Back by soft key, key and command returns to the parent or the previous screen; a dialog over its dimmed parent. */
public class UiBackTest {
    @Test
    public void backReturns() throws Exception {
        Harness.startAtHome();
        UiKit.pages((session, url, params) -> url.endsWith("dlg") ? "<title>Dlg</title><p>In a dialog</p>"
                : "<title>Page</title><p>Text</p><a href=\"openOverlay?url=moapp:uitest:dlg\">Dialog</a>");
        BaseScreen home = Harness.screen();
        BrowserPage page = UiKit.open("page", "Page");
        int white = UiKit.pixel(UiKit.shot(), 2, 150);

        Harness.follow("Dialog");
        BrowserPage dialog = UiKit.page("Dlg");
        assertSame(page, dialog.parent);
        Harness.waitFor("the page dimmed under the dialog", () -> UiKit.pixel(UiKit.shot(), 2, 150) != white);
        UiKit.keys(UiKit.SOFT_RIGHT);
        Harness.waitFor("the page again", () -> Harness.screen() == page);
        assertEquals(white, UiKit.pixel(UiKit.shot(), 2, 150));

        UiKit.keys(UiKit.BACK);
        Harness.waitFor("home again", () -> Harness.screen() == home);
        Harness.command("Settings");
        UiKit.page("Settings");
        Harness.command("Back");
        Harness.waitFor("home again", () -> Harness.screen() == home);
        assertTrue(Harness.describe(), home.isCurrent());
    }
}
