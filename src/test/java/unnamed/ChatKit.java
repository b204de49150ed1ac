package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Chat test helpers: the chat screens reached from home, rows of item lists, and a second party's IM records. */
final class ChatKit {
    private ChatKit() {
    }

    /** From the home portal's "Chat accounts" link: the chat tab (ChatScreen in "Chats" mode). */
    static ChatScreen openChats() throws Exception {
        Harness.follow("Chat accounts");
        Harness.waitFor("the chat tab", () -> Harness.screen() instanceof ChatScreen);
        return (ChatScreen) Harness.screen();
    }

    /** The chat tab, then its Accounts command, then (the list being empty) the add form filled and sent. */
    static ChatAccounts addFirstAccount(String id, String password) throws Exception {
        openChats();
        Harness.command("Accounts");
        BrowserPage form = page("Add account", "Add account");
        ((LinkWidget) Harness.item(form, "id")).setText(id);
        ((LinkWidget) Harness.item(form, "password")).setText(password);
        Harness.follow("Add account");
        page("Account", "saved");
        ChatAccounts accounts = ChatAccounts.getInstance();
        Harness.waitFor("the new account listed", () -> rows(accounts).contains(id + " |"));
        return accounts;
    }

    /** Waits for the page of that title showing that text (its document read to there), and returns it. */
    static BrowserPage page(String title, String text) throws Exception {
        Harness.waitFor("the page " + title, () -> Harness.screen() instanceof BrowserPage && title.equals(Harness.screen().getTitle())
                && Harness.text((ListScreen) Harness.screen()).contains(text));
        Harness.steady();
        return (BrowserPage) Harness.screen();
    }

    /** Presses Back until the screen is shown (at most 6 times). */
    static void backTo(BaseScreen screen) throws Exception {
        for (int i = 0; i < 6 && !screen.isCurrent(); i++) {
            BaseScreen at = Harness.screen();
            Harness.command("Back");
            Harness.waitFor("the screen before " + at.getTitle(), () -> Harness.screen() != at);
        }
        Harness.waitFor("the screen " + screen.getTitle(), () -> screen.isCurrent());
    }

    /** Rows of an item list: first and second text of each, "; " after each. */
    static String rows(ListScreen list) {
        StringBuilder b = new StringBuilder();
        synchronized (list.items) {
            for (int i = 0; i < list.items.size(); i++) {
                TableWidget w = (TableWidget) list.items.elementAt(i);
                b.append(w.getText(0)).append(" | ").append(w.getText(1)).append("; ");
            }
        }
        return b.toString();
    }

    /** The row whose first text is text. */
    static TableWidget row(ListScreen list, String text) {
        synchronized (list.items) {
            for (int i = 0; i < list.items.size(); i++) {
                TableWidget w = (TableWidget) list.items.elementAt(i);
                if (text.equals(w.getText(0))) {
                    return w;
                }
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** An IM record (the client's ListEntry): pairs of tag and value (String, or Integer as one byte). */
    static byte[] le(Object... fields) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(fields.length / 2);
        for (int i = 0; i < fields.length; i += 2) {
            byte[] d = fields[i + 1] instanceof String ? ((String) fields[i + 1]).getBytes(StandardCharsets.UTF_8)
                    : new byte[] {((Integer) fields[i + 1]).byteValue()};
            b.write((Integer) fields[i]);
            b.write(d.length);
            b.write(d);
        }
        return b.toByteArray();
    }

    /** The IM records of a reply or push body after its type byte, up to the end: tag to value. */
    static java.util.List<java.util.Map<Integer, byte[]>> records(byte[] body) {
        java.util.List<java.util.Map<Integer, byte[]>> list = new java.util.ArrayList<>();
        for (int at = 1; at < body.length;) {
            java.util.Map<Integer, byte[]> m = new java.util.HashMap<>();
            for (int n = body[at++]; n > 0; n--) {
                int tag = body[at++];
                int len = 0;
                int b;
                do {
                    b = body[at++] & 0xff;
                    len = (len << 7) | (b & 0x7f);
                } while ((b & 0x80) != 0);
                m.put(tag, java.util.Arrays.copyOfRange(body, at, at + len));
                at += len;
            }
            list.add(m);
        }
        return list;
    }

    /** The next IM push or reply of that type the peer gets. */
    static byte[] next(Harness.Peer peer, int type) throws IOException {
        while (true) {
            byte[] b = peer.read(5);
            if (b[0] == type) {
                return b;
            }
        }
    }

    /** A request body: the type byte, then the parts (byte[] as they are, String as I-bytes UTF-8). */
    static byte[] body(int type, Object... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(type);
        for (Object p : parts) {
            if (p instanceof String) {
                byte[] t = ((String) p).getBytes(StandardCharsets.UTF_8);
                o.writeInt(t.length);
                o.write(t);
            } else {
                o.write((byte[]) p);
            }
        }
        return b.toByteArray();
    }

    /** The peer posts a form to the stand-in's page url (a web request 2, as the program sends it). */
    static void post(Harness.Peer peer, String url, String... fields) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(2);
        o.writeUTF(url);
        o.writeByte(4);
        o.write("POST".getBytes(StandardCharsets.UTF_8));
        o.write(new byte[] {2, 81, 0, 1, 1, 4, 0, 0});
        for (String s : fields) {
            o.writeUTF(s);
        }
        peer.send(0x1d, 0, "w", b.toByteArray());
        peer.read(0x1d);
    }

    /** The peer adds an IM account (MSN) through the stand-in's form and logs it in. */
    static void peerOnline(Harness.Peer peer, String id, String password) throws IOException {
        post(peer, "moapp:moim:SaveAccount", "type", "1", "id", id, "password", password);
        peer.send(5, 0, "i1", body(4, le(11, 1, 1, id, 12, 1)));
        peer.read(5);
    }

    /** Text typed into the text box now shown, then OK. */
    static void type(String text) throws Exception {
        javax.microedition.lcdui.Display d = javax.microedition.lcdui.Display.getDisplay(Main.MORANGE.instance);
        Harness.waitFor("a text box", () -> d.getCurrent() instanceof EditorTextBox && Harness.field(d.getCurrent(), "callback") != null);
        EditorTextBox box = (EditorTextBox) d.getCurrent();
        box.setString(text);
        Harness.command("OK");
        // the canvas shows again a moment later: a command given meanwhile (a box's OK) would go to the gone text box
        Harness.waitFor("the text box gone", () -> d.getCurrent() != box);
    }
}
