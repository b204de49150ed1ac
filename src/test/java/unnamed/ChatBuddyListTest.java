package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The buddy list under its group with presence (offline contacts hidden, then shown and hidden again),
 * nicknames or IDs, a contact's profile, my profile page (the other client gets my new nickname); a buddy leaving goes offline.
 */
public class ChatBuddyListTest {
    @Test
    public void buddyList() throws Exception {
        Harness.startAtHome();
        ChatAccounts accounts = ChatKit.addFirstAccount("alice", "alice1");
        ChatScreen screen = ChatScreen.getInstance();
        try (Harness.Peer bob = new Harness.Peer("bob", "bob1")) {
            ChatKit.peerOnline(bob, "bob", "bob1");
            ChatKit.post(bob, "moapp:moim:SaveProfile", "type", "1", "id", "bob", "nick", "Bobby", "message", "Out for lunch");
            bob.send(5, 0, "", ChatKit.body(12, ChatKit.le(11, 1, 1, "bob"), new byte[] {5, 'a', 'l', 'i', 'c', 'e'}));
            ChatKit.backTo(accounts);
            Harness.fire(accounts, ChatKit.row(accounts, "alice"));
            Harness.waitFor("alice's contacts", () -> "alice".equals(Harness.screen().getTitle()) && ChatKit.rows(accounts).contains("Online"));
            Harness.command("Add friend");
            ChatKit.type("bob");
            Harness.command("Add friend");
            ChatKit.type("carol");
            Harness.waitFor("online contacts only", () -> "Friends | ; Bobby | Out for lunch; ".equals(ChatKit.rows(screen)));

            Harness.command("Show offline contacts");
            assertEquals("Confirm to get offline contacts?", Harness.message());
            Harness.command("Yes");
            Harness.waitFor("carol listed", () -> "Friends | ; Bobby | Out for lunch; carol | ; ".equals(ChatKit.rows(screen)));
            Harness.command("Hide offline contacts");
            Harness.command("Show IDs");
            assertEquals("Friends | ; bob | Out for lunch; ", ChatKit.rows(screen));
            Harness.command("Show nicknames");

            screen.selectItem(ChatKit.row(screen, "Bobby"));
            Harness.command("Profile");
            assertEquals("Name: Bobby\nID: bob\nPersonal Message: Out for lunch\n", Harness.message());
            Harness.command("OK");

            Harness.command("My Profile");
            BrowserPage profile = ChatKit.page("My Profile", "Save");
            ((LinkWidget) Harness.item(profile, "nick")).setText("Ally");
            Harness.follow("Save");
            ChatKit.page("My Profile", "Profile saved.");
            byte[] nick;
            do {
                nick = ChatKit.records(ChatKit.next(bob, 7)).get(1).get(2);
            } while (nick == null);
            assertEquals("Ally", new String(nick, "UTF-8"));
        }
        // bob's phone goes (its link closes): alice's list drops him at once, not at her next query
        Harness.waitFor("bob offline", () -> !ChatKit.rows(screen).contains("Bobby"));
    }
}
