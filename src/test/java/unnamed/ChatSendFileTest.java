package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Issue 7, job 8: a picture from the camera stand-in and a file from the phone's file browser reach the other client. */
public class ChatSendFileTest {
    @Test
    public void pictureAndFile() throws Exception {
        Harness.startAtHome();
        FilesKit.phone("c/note.txt", "a note".getBytes("UTF-8"));
        ChatAccounts accounts = ChatKit.addFirstAccount("alice", "alice1");
        try (Harness.Peer bob = new Harness.Peer("bob", "bob1")) {
            ChatKit.peerOnline(bob, "bob", "bob1");
            ChatKit.backTo(accounts);
            Harness.fire(accounts, ChatKit.row(accounts, "alice"));
            Harness.waitFor("alice online", () -> ChatKit.rows(accounts).contains("Online"));
            Harness.command("Add friend");
            ChatKit.type("bob");
            ChatScreen screen = ChatScreen.getInstance();
            // bob's client takes pictures and files (features 4 and 8, as the stand-in reports them)
            Harness.waitFor("bob's features", () -> ((ListEntry) ChatKit.row(screen, "bob")).supportsFeature(12));
            Harness.fire(screen, ChatKit.row(screen, "bob"));
            Harness.waitFor("the conversation", () -> Harness.screen() instanceof ChatForm);
            ChatForm form = (ChatForm) Harness.screen();

            Harness.command("Send a picture");
            Display display = Display.getDisplay(Main.MORANGE.instance);
            Harness.waitFor("the viewfinder", () -> display.getCurrent() instanceof BjClosure);
            Harness.command("Capture");
            Harness.waitFor("the preview", () -> "Preview".equals(Harness.screen().getTitle()));
            Harness.command("Use photo");
            byte[] picture = ChatKit.next(bob, 24);
            assertTrue(picture.length > 100);

            Harness.waitFor("the conversation", () -> form.isCurrent());
            Harness.command("Send a file");
            FilesKit.tapPhone("c/");
            FilesKit.tapPhone("note.txt");
            Harness.waitFor("the preview", () -> "Preview".equals(Harness.screen().getTitle()) && Harness.text((ListScreen) Harness.screen()).contains("Size: "));
            Harness.command("Use file");
            byte[] file = ChatKit.next(bob, 25);
            // ... S-str name, I-bytes data
            assertTrue(new String(file, "ISO-8859-1").endsWith("\0\u0008note.txt\0\0\0\u0006a note"));
            Harness.waitFor("the file line", () -> Harness.text(form).contains("Me File: note.txt"));
        }
    }
}
