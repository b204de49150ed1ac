package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Add a friend (shown with the presence the stand-in reports), a second time refused; remove one.
 * Removing one in the Chats tab removes it on the stand-in too.
 */
public class ChatFriendsTest {
    @Test
    public void addAndRemove() throws Exception {
        Harness.startAtHome();
        ChatAccounts accounts = ChatKit.addFirstAccount("alice", "alice1");
        try (Harness.Peer bob = new Harness.Peer("bob", "bob1")) {
            ChatKit.peerOnline(bob, "bob", "bob1");
            ChatKit.backTo(accounts);
            Harness.fire(accounts, ChatKit.row(accounts, "alice"));
            ChatScreen screen = ChatScreen.getInstance();
            Harness.waitFor("alice online", () -> "alice".equals(Harness.screen().getTitle()) && ChatKit.rows(accounts).contains("Online"));
            Harness.command("Add friend");
            ChatKit.type("bob");
            Harness.waitFor("bob online under Friends", () -> ChatKit.rows(screen).equals("Friends | ; bob | ; ")
                    && ((ListEntry) ChatKit.row(screen, "bob")).isEnabled());
            Harness.command("Add friend");
            ChatKit.type("carol");
            Harness.command("Add friend");
            ChatKit.type("bob");
            assertEquals("This friend is already in your list.", Harness.message());
            Harness.command("OK");

            Harness.command("Delete");
            Harness.fire(screen, ChatKit.row(screen, "bob"));
            Harness.command("Delete");
            Harness.command("Yes");
            Harness.waitFor("bob removed", () -> !ChatKit.rows(screen).contains("bob") && Harness.message() == null);
            // the stand-in's list, offline contacts included: carol, no bob
            Harness.command("Show offline contacts");
            Harness.command("Yes");
            Harness.waitFor("carol listed", () -> ChatKit.rows(screen).contains("carol"));
            assertTrue(ChatKit.rows(screen), !ChatKit.rows(screen).contains("bob"));

            // removed in the home tab's Chats list (all accounts' contacts): the stand-in drops her from alice's list
            ChatKit.backTo(HomePortal.getInstance().getHomePage());
            ChatKit.openChats();
            Harness.command("Delete");
            Harness.fire(screen, ChatKit.row(screen, "carol"));
            Harness.command("Delete");
            Harness.command("Yes");
            Harness.waitFor("carol removed", () -> !ChatKit.rows(screen).contains("carol") && Harness.message() == null);
            try (Harness.Peer other = new Harness.Peer("carol", "carol1")) { // alice's IM ID logged in elsewhere: its list
                ChatKit.peerOnline(other, "alice", "alice1");
                assertEquals(1, ChatKit.records(ChatKit.next(other, 2)).size());
            }
        }
    }
}
