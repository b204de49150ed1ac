package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A wrong IM password as the code shows it; the account's automatic login once its form sets it;
 * my status (another client sees Away); log out (it sees offline). Invisible login.
 */
public class ChatLoginTest {
    @Test
    public void loginStatusLogout() throws Exception {
        Harness.startAtHome();
        ChatAccounts accounts = ChatKit.addFirstAccount("alice", "wrong1");
        ChatKit.backTo(accounts);
        Harness.fire(accounts, ChatKit.row(accounts, "alice"));
        Harness.waitFor("the failed login", () -> ChatKit.rows(accounts).contains("alice | Login failed: wrong password"));
        assertEquals("Login failed: wrong password", ChatScreen.getInstance().getEmptyMessage());

        ChatKit.backTo(accounts);
        accounts.selectItem(ChatKit.row(accounts, "alice"));
        Harness.command("Edit account");
        BrowserPage form = ChatKit.page("Edit account", "Save");
        ((LinkWidget) Harness.item(form, "password")).setText("alice1");
        Harness.fire(form, Harness.item(form, "auto"));
        Harness.follow("Save");
        ChatKit.page("Account", "saved");
        ChatKit.backTo(accounts);
        Harness.waitFor("the automatic login", () -> ChatKit.rows(accounts).contains("alice | Online"));

        try (Harness.Peer bob = new Harness.Peer("bob", "bob1")) {
            ChatKit.peerOnline(bob, "bob", "bob1");
            bob.send(5, 0, "", ChatKit.body(12, ChatKit.le(11, 1, 1, "bob"), new byte[] {5, 'a', 'l', 'i', 'c', 'e'}));
            assertEquals(1, ChatKit.records(ChatKit.next(bob, 7)).get(1).get(12)[0]);
            Harness.fire(accounts, ChatKit.row(accounts, "alice"));
            Harness.waitFor("alice's contacts", () -> "alice".equals(Harness.screen().getTitle()));
            Harness.command("Away");
            assertEquals(2, ChatKit.records(ChatKit.next(bob, 7)).get(1).get(12)[0]);
            Harness.command("Logout");
            assertEquals("Confirm to logout?", Harness.message());
            Harness.command("Yes");
            assertEquals(0, ChatKit.records(ChatKit.next(bob, 7)).get(1).get(12)[0]);
            Harness.waitFor("alice offline", () -> ChatKit.rows(accounts).contains("alice | Offline"));

            // Invisible login chosen on the account: the next login is invisible to bob, and the choice stays
            accounts.selectItem(ChatKit.row(accounts, "alice"));
            Harness.command("Invisible login");
            Harness.fire(accounts, ChatKit.row(accounts, "alice"));
            assertEquals(0, ChatKit.records(ChatKit.next(bob, 7)).get(1).get(12)[0]);
            Harness.waitFor("alice online", () -> ChatKit.rows(accounts).contains("alice | Online"));
            assertTrue(((ChatAccount) ChatKit.row(accounts, "alice")).hasFlags(128));
        }
    }
}
