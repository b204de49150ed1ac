package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** The options menu on the left soft key, sorted by priority, a sub-menu, the chosen command carried out. */
public class UiMenuTest {
    static String labels(Vector commands) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < commands.size(); i++) {
            b.append(((Command) commands.elementAt(i)).getLabel()).append(';');
        }
        return b.toString();
    }

    @Test
    public void menuAndSubMenu() throws Exception {
        Harness.startAtHome();
        UiKit.pages((session, url, params) -> "<title>Menu</title><p>Text</p>");
        WebScreen.getInstance().openUrl("moapp:uitest:m", true);
        UiKit.page("Menu");
        UiKit.keys(UiKit.SOFT_LEFT);
        PopupMenu menu = (PopupMenu) Harness.field(BaseScreen.display, "menu");
        assertTrue(menu.visible);
        assertEquals("Refresh;Close;Homepage;-;Share;Tabs;More;", labels(menu.items));
        for (int i = 1; i < menu.items.size(); i++) {
            assertTrue(labels(menu.items), ((Command) menu.items.elementAt(i - 1)).getPriority() <= ((Command) menu.items.elementAt(i)).getPriority());
        }

        UiKit.keys(UiKit.UP, UiKit.RIGHT);
        SubMenu more = (SubMenu) Harness.field(menu, "child");
        assertEquals("Add bookmark;Enter address;Images: On;Open in tab: Normal;", labels(more.items));
        UiKit.keys(UiKit.DOWN, UiKit.DOWN, UiKit.FIRE);
        assertFalse("the menu closes", menu.visible);
        assertFalse("Images: On chosen", WebScreen.showImages);

        UiKit.keys(UiKit.SOFT_LEFT);
        PopupMenu again = (PopupMenu) Harness.field(BaseScreen.display, "menu");
        UiKit.tap(2, 2);
        assertFalse("a tap beside the menu closes it", again.visible);
        assertTrue(Harness.screen().getTitle().equals("Menu"));
    }
}
