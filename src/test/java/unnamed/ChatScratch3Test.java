package unnamed;

import org.junit.Test;
import javax.microedition.lcdui.Display;
import java.io.*;

public class ChatScratch3Test {
    static byte[] comm(int type, int... ints) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(type); o.writeByte(0);
        for (int i : ints) o.writeInt(i);
        return b.toByteArray();
    }
    @Test
    public void explore() throws Exception {
        Harness.startAtHome();
        Harness.Peer bob = new Harness.Peer("bob", "bob1");
        Thread.sleep(1000);
        bob.send(14, 0, "c1", new byte[] {28, 0, 0, 0, 0, 0, 0, 32, 0, 0});
        byte[] r = bob.read(14);
        System.out.println("BOB " + r[0] + " " + r.length);
        Thread.sleep(1000);
        System.out.println("ALERT " + AlertPanel.getInstance() + " " + Harness.describe());
        Harness.follow("Friends");
        BrowserPage list = WebOpenPageTest.page("Friends");
        System.out.println("LIST " + Harness.text(list));
        Harness.follow("bob");
        Harness.waitFor("form", () -> Harness.screen() instanceof ChatForm);
        Thread.sleep(1000);
        System.out.println("FORM " + Harness.describe() + "\n" + Harness.text((ListScreen) Harness.screen()));
        Harness.command("Write");
        Harness.waitFor("box", () -> Display.getDisplay(Main.MORANGE.instance).getCurrent() instanceof EditorTextBox);
        EditorTextBox box = (EditorTextBox) Display.getDisplay(Main.MORANGE.instance).getCurrent();
        box.setString("Hello Bob");
        box.commandAction(box.okCommand, box);
        for (int k = 0; k < 4; k++) { r = bob.read(14); System.out.println("BOB " + r[0] + " " + new String(r, "UTF-8")); }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(1); o.writeByte(0); o.writeInt(0); o.writeInt(1); o.writeByte(0); o.writeUTF("Hi Alice");
        bob.send(14, 0, "c2", b.toByteArray());
        Thread.sleep(1500);
        System.out.println("FORM " + Harness.describe() + "\n" + Harness.text((ListScreen) Harness.screen()));
    }
}
