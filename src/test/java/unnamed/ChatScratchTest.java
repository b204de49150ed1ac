package unnamed;

import org.junit.Test;
import javax.microedition.lcdui.Display;

public class ChatScratchTest {
    @Test
    public void explore() throws Exception {
        Harness.startAtHome();
        ChatAccounts acc = ChatKit.addFirstAccount("alice", "alice1");
        Harness.Peer bob = new Harness.Peer("bob", "bob1");
        ChatKit.peerOnline(bob, "bob", "bob1");
        acc.showOnDisplay();
        Harness.waitFor("acc", () -> acc.isCurrent());
        ChatKit.row(acc, "alice").registerUrl();
        Harness.waitFor("chat screen", () -> Harness.screen() instanceof ChatScreen);
        Thread.sleep(1000);
        ChatScreen cs = (ChatScreen) Harness.screen();
        System.out.println("SCREEN " + Harness.describe() + " " + ChatKit.rows(cs) + " acc " + ChatKit.rows(acc));
        Harness.command("Add friend");
        Thread.sleep(500);
        Object cur = Display.getDisplay(Main.MORANGE.instance).getCurrent();
        System.out.println("CUR " + cur);
        EditorTextBox box = (EditorTextBox) cur;
        box.setString("bob");
        box.commandAction(box.okCommand, box);
        Thread.sleep(1500);
        System.out.println("SCREEN " + Harness.describe() + " " + ChatKit.rows(cs));
        ChatKit.row(cs, "bob").registerUrl();
        Harness.waitFor("form", () -> Harness.screen() instanceof ChatForm);
        Harness.command("Write");
        Harness.waitFor("box", () -> Display.getDisplay(Main.MORANGE.instance).getCurrent() instanceof EditorTextBox);
        box = (EditorTextBox) Display.getDisplay(Main.MORANGE.instance).getCurrent();
        box.setString("Hello Bob");
        box.commandAction(box.okCommand, box);
        for (int k = 0; k < 4; k++) { byte[] b = bob.read(5); System.out.println("BOB " + b[0] + " " + new String(b, "UTF-8")); }
        bob.send(5, 0, "i2", ChatKit.body(1, ChatKit.le(11, 1, 1, "bob"), ChatKit.le(11, 1, 1, "alice"), "Hi Alice"));
        Thread.sleep(1500);
        ChatForm f = (ChatForm) Harness.screen();
        System.out.println("FORM " + Harness.describe() + "\n" + Harness.text(f));
    }
}
