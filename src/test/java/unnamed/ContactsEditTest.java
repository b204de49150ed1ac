package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Add a contact and edit it (its Edit row; Save keeps it), delete one from its screen and several from the list. */
public class ContactsEditTest {
    @Test
    public void addEditAndDelete() throws Exception {
        ContactsList list = ContactsKit.open("No");
        ContactsKit.add("Zed Zulu", "zed@localhost", "+155501");
        ContactsKit.fire("Zed Zulu");
        Harness.waitFor("the contact", () -> Harness.screen() instanceof ContactScreen);
        Harness.fire((ListScreen) Harness.screen(), ContactsKit.row("Edit"));
        ContactsKit.fill("Zed Zorro", null, "+155599");
        Harness.command("Save");
        Harness.waitFor("the contact again", () -> Harness.screen() instanceof ContactScreen);
        assertEquals("Zed Zorro", Harness.screen().getTitle());
        assertEquals("tel:+155599", ContactsKit.row("Call mobile").getUrl());
        Harness.command("Back");
        assertEquals("Zed Zorro", ContactsKit.names());
        assertEquals(1, list.getStoreIndices().length);

        ContactsKit.add("Amy Adams", "amy@localhost");
        ContactsKit.add("Bob Brown", "bob@localhost");
        ContactsKit.add("Cid Cole", "cid@localhost");
        ContactsKit.fire("Bob Brown");
        Harness.waitFor("the contact", () -> Harness.screen() instanceof ContactScreen);
        Harness.command("Delete");
        Harness.command("Yes");
        Harness.waitFor("the list", () -> Harness.screen() instanceof ContactsList);
        assertEquals("Amy Adams, Cid Cole, Zed Zorro", ContactsKit.names());

        Harness.command("Delete");
        ContactsKit.fire("Amy Adams");
        ContactsKit.fire("Zed Zorro");
        Harness.command("Delete");
        Harness.command("Yes");
        Harness.waitFor("the deletion", () -> list.items.size() == 1);
        assertEquals("Cid Cole", ContactsKit.names());
        assertEquals(1, list.getStoreIndices().length);
    }
}
