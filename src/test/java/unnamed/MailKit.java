package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Email tests' helper: log a user in with a mail account, a second user (a socket peer) that mails, screen clicks. */
final class MailKit {
    private MailKit() {
    }

    static standin.MailService mail() {
        return (standin.MailService) Harness.server.services.get(standin.MailService.TYPE);
    }

    /** Starts the program logged in as user (password user + "1"), reaches home, and gives the user the address. */
    static void start(String user, String address, String... jadLines) throws Exception {
        String[] lines = java.util.Arrays.copyOf(jadLines, jadLines.length + 2);
        lines[jadLines.length] = "USERNAME: " + user;
        lines[jadLines.length + 1] = "PASSWORD: " + user + "1";
        Harness.start(lines);
        Harness.waitFor("the home page", () -> HomePortal.getInstance().browser.currentPage.isCurrent());
        mail().addAccount(user, address, user);
        Harness.waitFor("the account list", () -> EmailAccountList.getInstance().hasItems());
    }

    /** Activates the item of screen s whose link or text starts with what, as a tap on it does. */
    static void click(ListScreen s, String what) throws Exception {
        Widget w = find(s, what);
        for (long end = System.currentTimeMillis() + 10000; w == null && System.currentTimeMillis() < end; w = find(s, what)) {
            Harness.pause(100); // the page may still be laying out
        }
        if (w == null) {
            throw new AssertionError("no item " + what + " on " + Harness.describe() + ":\n" + Harness.text(s));
        }
        tap(s, w);
    }

    /** Taps an item: selects it, then activates it (a row in marking mode is ticked). */
    static void tap(ListScreen s, Widget w) {
        s.selectItem(w);
        w.registerUrl();
    }

    static Widget find(ListScreen s, String what) {
        synchronized (s.items) {
            for (int i = 0; i < s.items.size(); i++) {
                Widget w = (Widget) s.items.elementAt(i);
                String text = w instanceof TextItem ? ((TextItem) w).text
                        : w instanceof ListRow ? ((ListRow) w).getTitleText() : w.getLabel();
                if (w.getUrl() != null && w.getUrl().startsWith(what) || text != null && text.startsWith(what)) {
                    return w;
                }
            }
        }
        return null;
    }

    /** The inbox list's mails, newest first. */
    static Email inbox(int i) {
        return (Email) EmailListScreen.getInstance().items.elementAt(i);
    }

    static int inboxSize() {
        return EmailListScreen.getInstance().items.size();
    }

    /** A second user on the stand-in with a mail address of its own. */
    static Harness.Peer peer(String user, String address) throws IOException {
        mail().addAccount(user, address, user);
        return new Harness.Peer(user, user + "1");
    }

    /** The peer sends a mail from its address (request 1) and returns the server's result (0 delivered). */
    static int send(Harness.Peer peer, String from, String to, String subject, String body, String... attachmentRefs)
            throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(1);
        u8s(o, from);
        u8s(o, "p" + System.nanoTime());
        byte[] s = subject.getBytes(StandardCharsets.UTF_8);
        o.writeShort(s.length);
        o.write(s);
        o.writeInt(0);
        o.write(new byte[] {0, 0, 0, 0, 0, 1});
        u8s(o, to);
        o.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        o.writeInt(text.length);
        o.write(text);
        o.writeByte(attachmentRefs.length);
        for (String ref : attachmentRefs) {
            u8s(o, ref);
            o.writeShort(ref.length() - ref.lastIndexOf('/') - 1);
            o.writeBytes(ref.substring(ref.lastIndexOf('/') + 1));
            o.writeInt(0);
        }
        peer.send(standin.MailService.TYPE, 0, "p1", b.toByteArray());
        byte[] reply;
        do {
            reply = peer.read(standin.MailService.TYPE);
        } while (reply[0] != 1);
        return reply[1];
    }

    /** The number of mails waiting for the peer (request 9, answered by 104). */
    static int waiting(Harness.Peer peer) throws IOException {
        peer.send(standin.MailService.TYPE, 0, "p2", new byte[] {9});
        byte[] reply;
        do {
            reply = peer.read(standin.MailService.TYPE);
        } while ((reply[0] & 0xff) != 104);
        return reply[4];
    }

    /** The peer waits for a mail, fetches it (request 11, reply 101) and reads it as the client reads it. */
    static Email fetch(Harness.Peer peer) throws Exception {
        Harness.waitFor("a mail for the peer", () -> waiting(peer) > 0);
        peer.send(standin.MailService.TYPE, 0, "p3", new byte[] {11, 0, 0, 0, 1, 0, 0, 0x27, 0x10});
        byte[] reply;
        do {
            reply = peer.read(standin.MailService.TYPE);
        } while ((reply[0] & 0xff) != 101);
        return new Email(new java.io.ByteArrayInputStream(reply, 2, reply.length - 2));
    }

    /** The number of mails in the inbox that were written here (not received) and their states, e.g. "2 Delivered Pending". */
    static String sent() {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (int i = 0; i < inboxSize(); i++) {
            if (!inbox(i).isReceived()) {
                n++;
                b.append(' ').append(inbox(i).getStatusText());
            }
        }
        return n + b.toString();
    }

    private static void u8s(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        o.writeByte(b.length);
        o.write(b);
    }
}
