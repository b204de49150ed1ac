package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The contact list sorts by name (else email), counts, searches; a contact shows its rows. */
public class ContactsListTest {
    @Test
    public void listSortsCountsSearchesAndOpens() throws Exception {
        ContactsList list = ContactsKit.open("No");
        ContactsKit.add("Zed Zulu", "zed@localhost", "+155501", "22", "33");
        ContactsKit.add("Amy Adams", "", "+155502");
        ContactsKit.add("", "bob@localhost");
        assertEquals("Amy Adams, bob@localhost, Zed Zulu", ContactsKit.names());
        assertEquals(3, list.getMatchCount());

        Harness.command("Search");
        Harness.key('z');
        Harness.waitFor("the search", () -> list.getMatchCount() == 1);
        assertEquals("Zed Zulu", ContactsKit.names());

        ContactsKit.fire("Zed Zulu");
        Harness.waitFor("the contact", () -> Harness.screen() instanceof ContactScreen);
        assertEquals("Zed Zulu", Harness.screen().getTitle());
        assertEquals("Write email zed@localhost mailto:zed@localhost\nCall mobile +155501 tel:+155501\nSend SMS +155501 sms:+155501\n"
                + "Call office 22 tel:22\nCall home 33 tel:33\nEdit  URL\n", ContactsKit.rows());
    }
}
