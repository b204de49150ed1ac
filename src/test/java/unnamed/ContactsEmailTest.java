package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Email a contact: its screen's Write email row opens compose with the contact's address. */
public class ContactsEmailTest {
    @Test
    public void writeEmailOpensCompose() throws Exception {
        ContactsKit.open("No");
        ContactsKit.add("Zed Zulu", "zed@localhost");
        ContactsKit.fire("Zed Zulu");
        Harness.waitFor("the contact", () -> Harness.screen() instanceof ContactScreen);
        Harness.fire((ListScreen) Harness.screen(), ContactsKit.row("Write email"));
        Harness.waitFor("compose", () -> Harness.screen() instanceof ComposeEmailScreen);
        assertEquals("zed@localhost", ((LinkWidget) Harness.field(Harness.screen(), "toField")).getText());
    }
}
