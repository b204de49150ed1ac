package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** A smiley and a common phrase picked into the text box; the message sent carries both. */
public class ChatSmileysTest {
    @Test
    public void smileyAndPhrase() throws Exception {
        Harness.startAtHome();
        ChatAccounts accounts = ChatKit.addFirstAccount("alice", "alice1");
        try (Harness.Peer bob = new Harness.Peer("bob", "bob1")) {
            ChatKit.peerOnline(bob, "bob", "bob1");
            ChatKit.backTo(accounts);
            Harness.fire(accounts, ChatKit.row(accounts, "alice"));
            Harness.waitFor("alice online", () -> ChatKit.rows(accounts).contains("Online"));
            Harness.command("Add friend");
            ChatKit.type("bob");
            ChatScreen screen = ChatScreen.getInstance();
            Harness.waitFor("bob online", () -> ((ListEntry) ChatKit.row(screen, "bob")).isEnabled());
            Harness.fire(screen, ChatKit.row(screen, "bob"));
            Harness.waitFor("the conversation", () -> Harness.screen() instanceof ChatForm);
            Harness.command("Write");
            Display display = Display.getDisplay(Main.MORANGE.instance);
            Harness.waitFor("the text box", () -> display.getCurrent() instanceof EditorTextBox);
            EditorTextBox box = (EditorTextBox) display.getCurrent();

            Harness.command("Smileys");
            pick("Select a smiley", ":D");
            Harness.waitFor("the smiley typed", () -> ":D".equals(box.getString()));
            Harness.command("Common phrases");
            pick("Common phrases", "Hello!");
            Harness.waitFor("the phrase typed", () -> ":DHello!".equals(box.getString()));
            Harness.command("OK");
            byte[] got = ChatKit.next(bob, 1);
            assertEquals(":DHello!", new String(got, got.length - 8, 8, "UTF-8"));
        }
    }

    /** Chooses the entry of the picker that shows code. */
    private static void pick(String title, String code) throws Exception {
        Harness.waitFor("the picker " + title, () -> title.equals(Harness.screen().getTitle()));
        ListScreen picker = (ListScreen) Harness.screen();
        Harness.fire(picker, ChatKit.row(picker, code));
    }
}
