package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Bookmark pages, list and open one, flag one for the Web screen, delete one. */
public class WebBookmarksTest {
    static void bookmark(String title, boolean flag) throws Exception {
        WebOpenPageTest.page(title).commandAction(BrowserPage.addBookmarkCommand, BaseScreen.display);
        Harness.waitFor("the bookmark editor", () -> Harness.screen() instanceof BookmarkEditor);
        BookmarkEditor editor = (BookmarkEditor) Harness.screen();
        assertEquals(title, ((LinkWidget) Harness.field(editor, "titleField")).getText());
        ((ListWidget) Harness.field(editor, "flagField")).checked = flag;
        editor.commandAction(ListScreen.saveCommand, BaseScreen.display);
    }

    @Test
    public void bookmarks() throws Exception {
        Harness.startAtHome();
        String pages = "http://127.0.0.1:" + Harness.server.httpPort + "/pages/";
        WebScreen web = WebScreen.getInstance();
        web.openUrl(pages + "index.html", true);
        bookmark("Stand-in pages", true);
        Harness.follow("Second page");
        bookmark("Second page", false);
        BookmarkScreen list = BookmarkScreen.getInstance();
        list.showOnDisplay();
        Harness.waitFor("both bookmarks listed", () -> list.items.size() == 2);

        list.selectItem(Harness.item(list, "Stand-in pages"));
        list.commandAction(list.defaultCommand, BaseScreen.display);
        WebOpenPageTest.page("Stand-in pages");
        assertEquals(2, web.pages.size());

        web.showOnDisplay();
        Harness.waitFor("the flagged bookmark on the Web screen", () -> web.items.indexOf(Harness.field(web, "bookmarksFooter"))
                - web.items.indexOf(Harness.field(web, "bookmarksHeader")) == 2);
        assertTrue(Harness.item(web, "Stand-in pages") instanceof WebBookmark);

        list.showOnDisplay();
        list.commandAction(list.deleteCommandSlot, BaseScreen.display);
        ((PropertyHolder) Harness.item(list, "Second page")).setChecked(true);
        list.commandAction(list.deleteCommandSlot, BaseScreen.display);
        Harness.waitFor("the confirmation", () -> Harness.message() != null);
        Harness.command("Yes");
        Harness.waitFor("one bookmark left", () -> list.items.size() == 1);
        assertEquals(1, new DualRecordStore(WebBookmark.storeName(), Main.MORANGE.instance.username).getRecordIds().length);
    }
}
