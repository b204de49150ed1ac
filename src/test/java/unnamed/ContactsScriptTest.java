package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

/** The page script contact API: add one, select one (email required), select many. */
public class ContactsScriptTest {
    /** Adds Sam, then asks for one contact with an email, shown in "one" by the callback (line 17). */
    static final String ONE = "16 1 \"name\"\n16 2 \"Sam Script\"\n65 0 1 2 -1 -1\n16 1 \"email\"\n16 2 \"sam@localhost\"\n"
            + "65 0 1 2 -1 -1\n16 1 \"mobile\"\n16 2 \"+1777\"\n65 0 1 2 -1 -1\n61 2 0\n16 1 \"contact.addOne\"\n43 1 0 2\n"
            + "15 3 2\n15 4 17\n16 1 \"contact.selectOne\"\n43 1 3 0\n0\n16 5 \"one\"\n16 6 \"text\"\n28 5 6 0\n0\n";
    /** Asks for several contacts, shown in "many" by the callback (line 4). */
    static final String MANY = "15 3 4\n16 1 \"contact.selectMany\"\n43 1 3 0\n0\n16 5 \"many\"\n16 6 \"text\"\n28 5 6 0\n0\n";

    @Test
    public void addSelectOneSelectMany() throws Exception {
        ContactsList list = ContactsKit.open("No");
        ContactsKit.add("Zed Zulu", "zed@localhost", "+155501");
        ContactsKit.add("Amy Adams", "", "+155502");
        Harness.server.pages.put("scripttest:", new standin.Pages() {
            public String page(standin.Session s, String url, Map<String, String> p) {
                String id = url.endsWith("One") ? "one" : "many";
                return "<p id=\"" + id + "\">Nothing picked</p><script src=\"moapp:scripttest:" + id + ".mas\"></script>"
                        + "<a href=\"moapp:scripttest:Many\">Pick several</a>";
            }

            public Object[] resource(standin.Session s, String url) {
                return new Object[] {"text/plain", (url.endsWith("one.mas") ? ONE : MANY).getBytes(StandardCharsets.UTF_8)};
            }
        });
        WebScreen.getInstance().openUrl("moapp:scripttest:One", true);
        Harness.waitFor("the picker", () -> Harness.screen() == list && "Select a contact".equals(list.getTitle()));
        assertEquals("Amy Adams, Sam Script, Zed Zulu", ContactsKit.names());
        ContactsKit.fire("Amy Adams");
        assertTrue(Harness.screen() == list);
        ContactsKit.fire("Zed Zulu");
        Harness.waitFor("the page", () -> page().contains("Zed Zulu"));
        assertTrue(page(), page().startsWith("{\"name\":\"Zed Zulu\",\"email\":\"zed@localhost\",\"mobile\":\"+155501\""));

        Harness.follow("Pick several");
        Harness.waitFor("the picker", () -> Harness.screen() == list && "Select contacts".equals(list.getTitle())
                && Harness.field(list, "activeMode") != null);
        ContactsKit.fire("Sam Script");
        ContactsKit.fire("Amy Adams");
        Harness.command("Select");
        Harness.waitFor("the page", () -> page().contains("Sam Script"));
        assertTrue(page(), page().startsWith("{:{\"name\":\"Amy Adams\",\"email\":\"\",\"mobile\":\"+155502\"")
                && page().contains(",:{\"name\":\"Sam Script\",\"email\":\"sam@localhost\",\"mobile\":\"+1777\"")
                && !page().contains("Zed"));
        // the script's page shows its result and takes keys: its link opens the picker again
        Harness.follow("Pick several");
        Harness.waitFor("the picker again", () -> Harness.screen() == list && "Select contacts".equals(list.getTitle()));
    }

    private static String page() {
        return Harness.screen() instanceof ContactsList ? "" : Harness.text((ListScreen) Harness.screen());
    }
}
