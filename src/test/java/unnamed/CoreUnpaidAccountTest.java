package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The stand-in's accounts are unpaid (login mode 1): a mail's attachment is refused with the premium prompt
 * and its Upgrade command, and when the link comes back only one of two chat accounts logs in again.
 */
public class CoreUnpaidAccountTest {
    @Test
    public void unpaidAccount() throws Exception {
        MailKit.start("alice", "alice@localhost", "KeepAlive: 1000");
        FilesKit.space("bob", "notes.txt", "Bring the maps.".getBytes("UTF-8"));
        try (Harness.Peer bob = MailKit.peer("bob", "bob@localhost")) {
            assertEquals(0, MailKit.send(bob, "bob@localhost", "alice@localhost", "Trip", "See notes", "bob/notes.txt"));
        }
        Harness.waitFor("the home row", () -> MailKit.find((ListScreen) Harness.screen(), "You have new email.") != null);
        Harness.follow("You have new email.");
        Harness.waitFor("the inbox", () -> Harness.screen() instanceof EmailListScreen && MailKit.inboxSize() == 1);
        Harness.fire(EmailListScreen.getInstance(), MailKit.inbox(0));
        Harness.waitFor("the mail shown", () -> Harness.screen() instanceof DisplayEmail);
        Harness.follow("notes.txt");
        Harness.waitFor("the premium prompt", () -> Harness.message() != null);
        assertEquals("Only Premium users can view Email attachments.", Harness.message());
        Harness.command("Upgrade");
        Harness.waitFor("the prompt closed", () -> Harness.message() == null);

        ((HomeScreen) ComponentRegistry.lookup("HomeInterface")).onShow();
        ChatKit.page("Home", "Chat accounts");
        ChatAccounts accounts = ChatKit.addFirstAccount("alice", "alice1");
        ChatKit.backTo(accounts);
        Harness.command("Add account");
        BrowserPage form = ChatKit.page("Add account", "Add account");
        ((LinkWidget) Harness.item(form, "id")).setText("bob");
        ((LinkWidget) Harness.item(form, "password")).setText("bob1");
        Harness.follow("Add account");
        ChatKit.page("Account", "saved");
        ChatKit.backTo(accounts);
        for (String id : new String[] {"alice", "bob"}) {
            Harness.waitFor("the account " + id, () -> ChatKit.rows(accounts).contains(id + " |"));
            Harness.fire(accounts, ChatKit.row(accounts, id));
            Harness.waitFor(id + " online", () -> ChatKit.rows(accounts).contains(id + " | Online"));
            ChatKit.backTo(accounts);
        }
        // the link drops; after the new login an unpaid account gets one chat account back, not both
        Harness.server.session("alice").close();
        Harness.waitFor("the drop seen", () -> !ChatKit.rows(accounts).contains("alice | Online"));
        Harness.waitFor("alice's chat account online again", () -> ChatKit.rows(accounts).contains("alice | Online"));
        assertTrue(ChatKit.rows(accounts), ChatKit.rows(accounts).contains("bob | Offline"));
    }
}
