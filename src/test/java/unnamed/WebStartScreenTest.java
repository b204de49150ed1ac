package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The home portal's Web entry shows the Web start screen with the engines and hot links the stand-in serves; a hot link opens its page (Back once returns). */
public class WebStartScreenTest {
    @Test
    public void webEntryShowsStartScreen() throws Exception {
        Harness.startAtHome();
        Harness.follow("Web");
        WebScreen web = WebScreen.getInstance();
        Harness.waitFor("the hot links", () -> web.isCurrent() && Harness.text(web).contains("Stand-in pages"));
        Harness.waitFor("the search engines", () -> ((ChoiceField) Harness.field(web, "searchEngineChoice")).getOptionCount() == 2);
        assertEquals("Pages", ((String[]) Harness.field(Harness.field(web, "searchEngineChoice"), "options"))[0]);
        assertTrue(web.items.contains(Harness.field(web, "addressField")));
        // a hot link opens its page in the browser, and one Back returns to the Web screen
        Harness.follow("Stand-in pages");
        WebOpenPageTest.page("Stand-in pages");
        UiKit.keys(UiKit.SOFT_RIGHT);
        Harness.waitFor("the Web screen", () -> web.isCurrent());
    }
}
