package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * A conversation with another client: my message and typing notice reach it, its typing notice and
 * reply show; a second conversation is a second tab (RIGHT switches, End chat closes it); a message while I am
 * elsewhere gives the unread alert, which opens the conversation. The write box and the state lines name it.
 */
public class ChatConversationTest {
    @Test
    public void talk() throws Exception {
        Harness.startAtHome();
        ChatAccounts accounts = ChatKit.addFirstAccount("alice", "alice1");
        try (Harness.Peer bob = new Harness.Peer("bob", "bob1"); Harness.Peer carol = new Harness.Peer("carol", "carol1")) {
            ChatKit.peerOnline(bob, "bob", "bob1");
            ChatKit.peerOnline(carol, "carol", "carol1");
            ChatKit.backTo(accounts);
            Harness.fire(accounts, ChatKit.row(accounts, "alice"));
            ChatScreen screen = ChatScreen.getInstance();
            Harness.waitFor("alice online", () -> ChatKit.rows(accounts).contains("Online"));
            Harness.command("Add friend");
            ChatKit.type("bob");
            Harness.waitFor("bob online", () -> ((ListEntry) ChatKit.row(screen, "bob")).isEnabled());
            Harness.fire(screen, ChatKit.row(screen, "bob"));
            Harness.waitFor("the conversation", () -> Harness.screen() instanceof ChatForm);
            ChatForm withBob = (ChatForm) Harness.screen();

            Harness.command("Write");
            Harness.waitFor("the write box", () -> "Write to bob".equals(Display.getDisplay(Main.MORANGE.instance).getCurrent().getTitle()));
            // typing notice 21 to bob: type, bob's record (10 bytes), then the state (1 writing, 2 stopped)
            assertEquals(1, ChatKit.next(bob, 21)[10]);
            ChatKit.type("Hello Bob");
            assertEquals(2, ChatKit.next(bob, 21)[10]);
            byte[] got = ChatKit.next(bob, 1);
            assertEquals("Hello Bob", new String(got, got.length - 9, 9, "UTF-8"));
            bob.send(5, 0, "", ChatKit.body(21, ChatKit.le(11, 1, 1, "bob"), new byte[] {1, 0, 1}, ChatKit.le(11, 1, 1, "alice")));
            Harness.waitFor("bob typing", () -> (Long) Harness.field(withBob, "lastTypingTime") > 0);
            bob.send(5, 0, "", ChatKit.body(1, ChatKit.le(11, 1, 1, "bob"), ChatKit.le(11, 1, 1, "alice"), "Hi Alice"));
            Harness.waitFor("bob's reply", () -> Harness.text(withBob).contains("bob Hi Alice"));

            ChatKit.backTo(HomePortal.getInstance().getHomePage());
            bob.send(5, 0, "", ChatKit.body(1, ChatKit.le(11, 1, 1, "bob"), ChatKit.le(11, 1, 1, "alice"), "Are you there?"));
            AlertPanel alerts = AlertPanel.getInstance();
            Harness.waitFor("the unread alert", () -> alerts.items.size() == 1);
            TimedItem alert = (TimedItem) alerts.items.elementAt(0);
            assertEquals("bob: Are you there?", alert.source.getLabel());
            UiKit.keys(35); // '#': the alert opens
            Harness.waitFor("the conversation again", () -> withBob.isCurrent());

            carol.send(5, 0, "", ChatKit.body(1, ChatKit.le(11, 1, 1, "carol"), ChatKit.le(11, 1, 1, "alice"), "Hey"));
            Harness.waitFor("a second tab", () -> screen.getMessageCount() == 2);
            UiKit.keys(BaseScreen.display.getKeyCode(Canvas.RIGHT)); // its handling done, as a soft key after it waits for it
            Harness.waitFor("carol's conversation", () -> "carol".equals(Harness.screen().getTitle()));
            assertTrue(Harness.text((ListScreen) Harness.screen()).contains("carol Hey"));
            Harness.command("End chat");
            Harness.waitFor("back to bob", () -> withBob.isCurrent() && screen.getMessageCount() == 1);
            bob.send(5, 0, "", ChatKit.body(5, ChatKit.le(11, 1, 1, "bob")));
            Harness.waitFor("bob's state line", () -> Harness.text(withBob).contains("bob is offline."));
        }
    }
}
