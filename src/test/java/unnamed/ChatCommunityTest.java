package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Community chat started from the stand-in's friend list; text both ways; the friend-online alert opens a chat. */
public class ChatCommunityTest {
    @Test
    public void friends() throws Exception {
        Harness.startAtHome();
        try (Harness.Peer bob = new Harness.Peer("bob", "bob1"); Harness.Peer carol = new Harness.Peer("carol", "carol1")) {
            Harness.follow("Friends");
            ChatKit.page("Friends", "bob");
            Harness.follow("bob");
            Harness.waitFor("the chat with bob", () -> Harness.screen() instanceof ChatForm && "Bob".equals(Harness.screen().getTitle()));
            ChatForm chat = (ChatForm) Harness.screen();
            Harness.command("Write");
            ChatKit.type("Hello Bob");
            // bob's client hears who alice is (code 3), then her text (code 0), each from alice's number (1) to bob's (2)
            byte[] who;
            do {
                who = bob.read(14);
            } while (who[10] != 3);
            assertTrue(new String(who, "UTF-8").contains("USERNAME=alice"));
            byte[] text;
            do {
                text = bob.read(14);
            } while (text[10] != 0);
            assertEquals("\u0000\u0000\u0000\u0001\u0000\u0000\u0000\u0002\u0000\u0000\u0009Hello Bob", new String(text, 2, text.length - 2, "UTF-8"));

            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.write(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0});
            o.writeUTF("Hi Alice");
            bob.send(14, 0, "", b.toByteArray());
            Harness.waitFor("bob's reply", () -> Harness.text(chat).contains("Bob Hi Alice"));

            // carol's client starts (it asks for her photo): alice is told she is online
            carol.send(14, 0, "p", new byte[] {28, 0, 0, 0, 0, 0, 0, 32, 0, 0});
            AlertPanel alerts = AlertPanel.getInstance();
            Harness.waitFor("the online alert", () -> AlertPanel.currentAlertOf(alerts) instanceof FriendStatusItem
                    && "Carol is online.".equals(AlertPanel.currentAlertOf(alerts).getLabel()));
            UiKit.keys(35); // '#': the alert opens
            Harness.waitFor("the chat with carol", () -> "Carol".equals(Harness.screen().getTitle()));
        }
    }
}
