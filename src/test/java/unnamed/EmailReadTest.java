package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Read a mail: header fields, a live link, "More" for the cut body, save the sender to contacts. */
public class EmailReadTest {
    @Test
    public void readMail() throws Exception {
        MailKit.start("alice", "alice@localhost");
        StringBuilder body = new StringBuilder("See http://127.0.0.1/menu.html today.\n");
        while (body.length() < 1500) {
            body.append("More lines of the menu. ");
        }
        body.append("THE END");
        try (Harness.Peer bob = MailKit.peer("bob", "bob@localhost")) {
            MailKit.send(bob, "bob@localhost", "alice@localhost", "Menu", body.toString());
        }
        Harness.waitFor("the mail", () -> MailKit.inboxSize() == 1);
        EmailListScreen.getInstance().showOnDisplay();
        EmailListScreen.getInstance().onItemAction(MailKit.inbox(0));
        Harness.waitFor("the mail shown", () -> Harness.screen() instanceof DisplayEmail);
        DisplayEmail shown = (DisplayEmail) Harness.screen();
        String text = Harness.text(shown);
        for (String s : new String[] {"Read", "To: ", "alice@localhost", "Mailbox: ", "From: ", "bob<bob@localhost>", "Date: ", "Subject: ", "Menu",
            "1000 characters shown, " + body.length() + " characters in total."}) {
            assertTrue(s + " in " + text, text.contains(s));
        }
        assertNotNull(MailKit.find(shown, "http://127.0.0.1/menu.html"));
        Harness.command("More");
        Harness.waitFor("the whole body", () -> Harness.text(shown).contains("THE END"));

        MailKit.click(shown, "bob<bob@localhost>");
        Harness.waitFor("the address actions", () -> Harness.message() != null);
        Harness.command("Save");
        Harness.waitFor("the contact form", () -> Harness.screen() instanceof ContactEditScreen);
        assertEquals("bob@localhost", ((LinkWidget) Harness.field(Harness.screen(), "emailField")).getText());
        assertEquals("bob", ((LinkWidget) Harness.field(Harness.screen(), "nameField")).getText());
    }
}
