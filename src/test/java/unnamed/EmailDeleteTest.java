package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Delete one mail from its screen, then two marked in the list; the server's mailbox follows. */
public class EmailDeleteTest {
    @Test
    public void deleteOneAndSeveral() throws Exception {
        MailKit.start("alice", "alice@localhost");
        try (Harness.Peer bob = MailKit.peer("bob", "bob@localhost")) {
            for (String subject : new String[] {"One", "Two", "Three", "Four"}) {
                MailKit.send(bob, "bob@localhost", "alice@localhost", subject, "Text " + subject);
            }
        }
        Harness.waitFor("the mails", () -> MailKit.inboxSize() == 4);
        EmailListScreen list = EmailListScreen.getInstance();
        list.showOnDisplay();
        Email first = MailKit.inbox(0);
        MailKit.tap(list, first);
        Harness.waitFor("the mail shown", () -> Harness.screen() instanceof DisplayEmail);
        Harness.command("Delete");
        assertEquals("Confirm to delete?", Harness.message());
        Harness.command("Yes");
        Harness.waitFor("the mail gone", () -> MailKit.inboxSize() == 3 && MailKit.mail().mailboxSize("alice@localhost") == 3);
        assertEquals(-1, list.items.indexOf(first));

        list.showOnDisplay();
        Harness.command("Delete");
        Email keep = MailKit.inbox(2);
        MailKit.tap(list, MailKit.inbox(0));
        MailKit.tap(list, MailKit.inbox(1));
        Harness.command("Delete");
        assertEquals("Confirm to delete?", Harness.message());
        Harness.command("Yes");
        Harness.waitFor("two mails gone", () -> MailKit.inboxSize() == 1 && MailKit.mail().mailboxSize("alice@localhost") == 1);
        assertEquals(keep, MailKit.inbox(0));
    }
}
