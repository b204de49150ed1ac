package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * A picture from the camera stand-in and a file from the phone's file browser reach the other client;
 * the pictures sent and received show in the conversation, no NullPointerException logged.
 */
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

            // the pictures shown (scaled to the row) on both sides, and no NullPointerException logged on the way
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            PrintStream stderr = System.err;
            System.setErr(new PrintStream(log, true));
            try {
                Harness.command("Send a picture");
                Display display = Display.getDisplay(Main.MORANGE.instance);
                Harness.waitFor("the viewfinder", () -> display.getCurrent() instanceof ViewfinderCanvas);
                Harness.command("Capture");
                Harness.waitFor("the preview", () -> "Preview".equals(Harness.screen().getTitle()));
                Harness.command("Use photo");
                byte[] picture = ChatKit.next(bob, 24);
                assertTrue(picture.length > 100);
                // bob sends it back: his record, mine, then the I-bytes data it ends with
                int at = 1;
                while (ByteBuffer.wrap(picture, at, 4).getInt() != picture.length - at - 4) {
                    at++;
                }
                bob.send(5, 0, "", ChatKit.body(24, ChatKit.le(11, 1, 1, "bob"), ChatKit.le(11, 1, 1, "alice"),
                        Arrays.copyOfRange(picture, at, picture.length)));
                Harness.waitFor("both pictures", () -> pictures(form) == 2);
            } finally {
                System.setErr(stderr);
                stderr.print(log);
            }
            assertFalse(log.toString(), log.toString().contains("NullPointerException"));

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

    /** Rows of the conversation showing a picture scaled to the row's width. */
    private static int pictures(ChatForm form) {
        int n = 0;
        synchronized (form.items) {
            for (Object row : form.items) {
                n += ((ListRow) row).getImage().getWidth() == ListScreen.getContentWidth() - 8 ? 1 : 0;
            }
        }
        return n;
    }
}
