package unnamed;

import org.junit.Test;
import javax.microedition.lcdui.*;
import java.io.*;

public class ChatScratch4Test {
    @Test
    public void explore() throws Exception {
        Harness.startAtHome();
        FilesKit.phone("c/note.txt", "a note".getBytes("UTF-8"));
        ChatAccounts acc = ChatKit.addFirstAccount("alice", "alice1");
        Harness.Peer bob = new Harness.Peer("bob", "bob1");
        ChatKit.peerOnline(bob, "bob", "bob1");
        acc.showOnDisplay();
        Harness.waitFor("acc", () -> acc.isCurrent());
        ChatKit.row(acc, "alice").registerUrl();
        Harness.waitFor("chat screen", () -> Harness.screen() instanceof ChatScreen && "alice".equals(Harness.screen().getTitle()));
        ChatScreen cs = (ChatScreen) Harness.screen();
        Harness.command("Add friend");
        Harness.waitFor("box", () -> Display.getDisplay(Main.MORANGE.instance).getCurrent() instanceof EditorTextBox);
        EditorTextBox box = (EditorTextBox) Display.getDisplay(Main.MORANGE.instance).getCurrent();
        box.setString("bob");
        box.commandAction(box.okCommand, box);
        Harness.waitFor("bob", () -> ChatKit.rows(cs).contains("bob"));
        Thread.sleep(1500);
        for (int i = 0; i < cs.items.size(); i++) { ListEntry e = (ListEntry) cs.items.elementAt(i); System.out.println("ROW " + e + " " + e.getText(0) + " p=" + e.getByte((byte) 1) + " f=" + e.getInt((byte) 1) + " acc=" + e.getAccount()); }
        ChatKit.row(cs, "bob").registerUrl();
        Harness.waitFor("form", () -> Harness.screen() instanceof ChatForm);
        ListEntry bobE = (ListEntry) ChatKit.row(cs, "bob");
        System.out.println("MENU " + VideoSnapshot.isSupported() + " " + FileSystemProvider.isSupported() + " " + bobE.supportsFeature(4) + " " + bobE.getInt((byte) 1) + " " + bobE.isEnabled());
        Harness.command("Send a picture");
        Thread.sleep(500);
        Displayable d = Display.getDisplay(Main.MORANGE.instance).getCurrent();
        System.out.println("CUR " + d + " " + Harness.describe());
        if (d instanceof BjClosure) {
            ((BjClosure) d).commandAction(d instanceof Canvas ? (Command) Harness.field(d, "captureCommand") : null, d);
            Harness.waitFor("preview", () -> "Preview".equals(Harness.screen().getTitle()));
            Harness.command("Use photo");
        }
        byte[] r;
        for (int k = 0; k < 5; k++) { r = bob.read(5); System.out.println("BOB " + r[0] + " " + r.length); if (r[0] == 24) break; }
        Harness.waitFor("form", () -> Harness.screen() instanceof ChatForm);
        Harness.command("Send a file");
        FilesKit.tapPhone("c/");
        FilesKit.tapPhone("note.txt");
        Harness.waitFor("preview", () -> "Preview".equals(Harness.screen().getTitle()) && Harness.text((ListScreen) Harness.screen()).contains("Size: "));
        Harness.command("Use file");
        for (int k = 0; k < 5; k++) { r = bob.read(5); System.out.println("BOB " + r[0] + " " + new String(r, "UTF-8")); if (r[0] == 25) break; }
        Thread.sleep(500);
        System.out.println("FORM " + Harness.describe() + "\n" + Harness.text((ListScreen) Harness.screen()));
    }
}
