package unnamed;

import org.junit.Test;
import javax.microedition.lcdui.Display;
import java.io.*;

public class ChatScratch2Test {
    static byte[] room(int type, int room, String... strs) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(type);
        o.writeInt(room);
        for (String s : strs) o.writeUTF(s);
        return b.toByteArray();
    }
    @Test
    public void explore() throws Exception {
        Harness.startAtHome();
        Harness.follow("Chat rooms");
        BrowserPage list = WebOpenPageTest.page("Chat rooms");
        System.out.println("LIST " + Harness.text(list));
        Harness.follow("Lobby");
        Harness.waitFor("form", () -> Harness.screen() instanceof ChatForm);
        Thread.sleep(1000);
        System.out.println("FORM " + Harness.describe() + "\n" + Harness.text((ListScreen) Harness.screen()));
        Harness.Peer bob = new Harness.Peer("bob", "bob1");
        bob.send(0x10, 0, "r1", room(9, 1, ""));
        byte[] r = bob.read(0x10);
        System.out.println("BOB " + r[0] + " " + r[1]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(12); o.writeInt(1); o.writeUTF(""); o.writeByte(0); o.writeByte(0); o.writeInt(5); o.write("Hi all".getBytes(), 0, 5);
        bob.send(0x10, 0, "r2", b.toByteArray());
        Thread.sleep(1000);
        System.out.println("FORM " + Harness.describe() + "\n" + Harness.text((ListScreen) Harness.screen()));
        Harness.command("Write");
        Harness.waitFor("box", () -> Display.getDisplay(Main.MORANGE.instance).getCurrent() instanceof EditorTextBox);
        EditorTextBox box = (EditorTextBox) Display.getDisplay(Main.MORANGE.instance).getCurrent();
        box.setString("Hello room");
        box.commandAction(box.okCommand, box);
        r = bob.read(0x10);
        System.out.println("BOB " + r[0] + " " + new String(r, "UTF-8"));
        Harness.command("Members");
        Thread.sleep(1000);
        System.out.println("SCREEN " + Harness.describe() + "\n" + ChatKit.rows((ListScreen) Harness.screen()));
        ((ListScreen) Harness.screen()).goBack();
        Thread.sleep(500);
        System.out.println("SCREEN " + Harness.describe());
        Harness.command("End chat");
        r = bob.read(0x10);
        System.out.println("BOB " + r[0] + " " + new String(r, "UTF-8"));
        System.out.println("SCREEN " + Harness.describe());
    }
}
