package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The home portal's Email link opens the hub with its rows, the list row counting unread mail. */
public class EmailHubTest {
    @Test
    public void hubShowsItsRows() throws Exception {
        MailKit.start("alice", "alice@localhost");
        try (Harness.Peer bob = MailKit.peer("bob", "bob@localhost")) {
            MailKit.send(bob, "bob@localhost", "alice@localhost", "Hello", "Hi Alice");
        }
        Harness.waitFor("the mail", () -> MailKit.inboxSize() == 1);
        MailKit.click((ListScreen) Harness.screen(), "moemail:ShowEmailList");
        Harness.waitFor("the hub", () -> Harness.screen() instanceof EmailScreen);
        String rows = Harness.text((ListScreen) Harness.screen());
        assertTrue(rows, rows.contains("Compose Email") && rows.contains("Email List (1)") && rows.contains("Contact List")
                && rows.contains("Email Accounts") && rows.contains("Settings"));
    }
}
