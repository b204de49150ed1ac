package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Back up the contacts to the server (uploadContacts?) and restore them to the phone book, new ones only. */
public class ContactsBackupTest {
    @Test
    public void backupAndRestore() throws Exception {
        ContactsKit.phone("Amy", "Adams", null, "+155502");
        ContactsKit.open("No");
        ContactsKit.add("Zed Zulu", "zed@localhost", "+155501", "22", "33");
        ContactsKit.add("Amy Adams", "", "+155502");
        Harness.command("Back");
        Harness.command("Back");
        Harness.waitFor("home", () -> Harness.screen() instanceof BrowserPage
                && MailKit.find((ListScreen) Harness.screen(), "moapp:mocontacts:ShowContacts") != null);
        MailKit.click((ListScreen) Harness.screen(), "moapp:mocontacts:ShowContacts");
        Harness.waitFor("the backup page", () -> page().contains("The server holds 0 contacts."));

        MailKit.click((ListScreen) Harness.screen(), "uploadContacts?");
        Harness.waitFor("the upload", () -> page().contains("Received 2 contacts: 2 new, 0 updated."));
        assertTrue(page(), page().contains("The server holds 2 contacts.\nAmy Adams\nZed Zulu\n"));

        Harness.pause(1000); // as a user: the cached page after is taken as fresh for the second it was loaded in
        MailKit.click((ListScreen) Harness.screen(), "downloadContacts?");
        Harness.waitFor("the restore", () -> String.valueOf(Harness.message()).contains("1 new contacts saved to the phone."));
        assertEquals("Amy Adams, Zed Zulu zed@localhost", ContactsKit.phoneBook());
        Harness.command("OK");
        Harness.waitFor("the page after", () -> page().startsWith("The server holds 2 contacts."));
    }

    private static String page() {
        return Harness.screen() instanceof BrowserPage ? Harness.text((ListScreen) Harness.screen()) : "";
    }
}
