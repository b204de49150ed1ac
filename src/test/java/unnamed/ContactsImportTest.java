package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Import the phone book (prompt on the empty list, then the Import command), merged by name or email. */
public class ContactsImportTest {
    @Test
    public void importMergesByNameOrEmail() throws Exception {
        ContactsKit.phone("Zed", "Zulu", "zed@localhost", "+155501");
        ContactsKit.phone("Amy", "Adams", null, "+155502");
        ContactsList list = ContactsKit.open("Yes");
        Harness.waitFor("the import", () -> list.items.size() == 2 && Harness.message() == null);
        assertEquals("Amy Adams, Zed Zulu", ContactsKit.names());

        ContactsKit.add("Cid Cole", "cid@localhost");
        ContactsKit.phone("Zed", "Zulu", "zed2@localhost", "+155509");
        ContactsKit.phone("Cidney", "Cole", "cid@localhost", "+155503");
        ContactsKit.phone("Dan", "Dale", "dan@localhost", null);
        Harness.command("Import");
        Harness.command("Yes");
        Harness.waitFor("the second import", () -> list.items.size() == 4 && Harness.message() == null);
        assertEquals("Amy Adams, Cidney Cole, Dan Dale, Zed Zulu", ContactsKit.names());
        ContactEntry zed = ContactsKit.contact("Zed Zulu");
        assertEquals("zed2@localhost +155509", zed.getString((byte) 1) + " " + zed.getString((byte) 3));
        assertEquals("cid@localhost", ContactsKit.contact("Cidney Cole").getString((byte) 1));
        assertEquals(4, list.getStoreIndices().length);
    }
}
