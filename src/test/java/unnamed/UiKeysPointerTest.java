package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Focus and activate with the keys; tap, hold, drag, fling and the scroll bar on a long page. */
public class UiKeysPointerTest {
    static String focused(ListScreen page) {
        return Harness.text(page.getSelectedItem());
    }

    @Test
    public void keysAndPointer() throws Exception {
        Harness.startAtHome();
        UiKit.pages((session, url, params) -> {
            StringBuilder b = new StringBuilder("<title>" + url.substring(url.lastIndexOf(':') + 1) + "</title><meta name=flags content=4>");
            for (int i = 1; i <= 40; i++) {
                b.append("<p><a href=\"moapp:uitest:Row").append(i).append("\">Row ").append(i).append("</a></p>");
            }
            return b.toString();
        });
        BrowserPage first = UiKit.open("Long", "Long");
        Harness.waitFor("the first row focused", () -> "Row 1".equals(focused(first)));
        UiKit.keys(UiKit.DOWN, UiKit.DOWN, UiKit.UP);
        assertEquals("Row 2", focused(first));
        UiKit.keys(UiKit.FIRE);
        BrowserPage page = UiKit.page("Row2");
        Harness.item(page, "Row 40");

        int track = BaseScreen.screenWidth - 2;
        int bottom = BaseScreen.screenHeight - BaseScreen.display.getSoftkeyBarHeight() - 4;
        UiKit.tap(track, bottom);
        assertEquals(ListScreen.visibleHeight, page.scrollOffset);
        UiKit.tap(track, BaseScreen.getRowHeight() + 2);
        assertEquals(0, page.scrollOffset);
        UiKit.drag(track, page.getScrollThumbTop() + 2, page.getScrollThumbTop() + 42, 10);
        assertEquals(40 * page.getContentHeight() / page.getScrollTrackHeight(), page.scrollOffset, 2);

        int before = page.scrollOffset;
        UiKit.drag(20, 150, 110, 200);
        assertEquals("a slow drag scrolls twice its way", before + 80, page.scrollOffset);
        UiKit.drag(20, 150, 110, 5);
        Thread.sleep(300);
        assertTrue("a fling scrolls on: " + page.scrollOffset, page.scrollOffset > before + 160);

        Widget row = Harness.item(page, "Row 30");
        int y = BaseScreen.getRowHeight() + row.startY - page.scrollOffset + 4;
        assertTrue("Row 30 on screen", y > 30 && y < 180);
        BaseScreen.display.pointerPressed(row.startX + 4, y);
        Harness.waitFor("a hold to focus Row 30", () -> row == page.getSelectedItem());
        assertTrue(page.isCurrent());
        BaseScreen.display.pointerReleased(row.startX + 4, y);
        UiKit.page("Row30");
    }
}
