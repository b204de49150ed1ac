/*
 * Stand-in for the server's mail service (component service 3, the client's MessageEnvelope) and its
 * account page moapp:moemail:ShowAccountList. Keeps, in memory, each user's mail accounts (addresses
 * the stand-in holds), one mailbox per address and each user's mails not yet fetched. Mail sent to
 * an address it holds is put in that mailbox and announced to the owner (104, then 101 on request 11);
 * to any other address the send fails. Attachments are kept with their bytes under refs
 * "mail/<mail id>/<n>" that the files service reads through attachment(user, ref); refs of files in the
 * sender's space are read through the files service.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MailService implements Server.Service, Pages {
    public static final int TYPE = 3;
    private final Server server;
    /** Accounts by lower-case address: {owner, address, name}. */
    private final Map<String, String[]> accounts = new LinkedHashMap<>();
    /** Mailboxes by lower-case address. */
    private final Map<String, List<Mail>> mailboxes = new HashMap<>();
    /** Each user's mails not yet fetched. */
    private final Map<String, List<Mail>> waiting = new HashMap<>();
    private final Map<String, Attachment> attachments = new HashMap<>();
    /** "user TAB client mail id" of the mails delivered: a resend of one (queued offline twice) is not delivered again. */
    private final Set<String> sent = new HashSet<>();
    private int nextId = 1;

    public MailService(Server server) {
        this.server = server;
        server.pages.put("moemail:", this);
    }

    static final class Attachment {
        String ref, name;
        byte[] data;
        final Set<String> readers = new HashSet<>();
    }

    /** One mail in the client's EMAIL layout. */
    static final class Mail {
        String mailbox = "", id = "", subject = "", body = "";
        int time, flag;
        String[] from = {"", ""}, replyTo = {"", ""};
        List<String[]> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>();
        List<Attachment> atts = new ArrayList<>();

        static Mail read(DataInputStream in) throws IOException {
            Mail m = new Mail();
            m.mailbox = u8s(in);
            m.id = u8s(in);
            m.subject = u16s(in);
            m.time = in.readInt();
            m.flag = in.readUnsignedByte();
            m.from = contact(in);
            m.replyTo = contact(in);
            for (List<String[]> list : Arrays.asList(m.to, m.cc, m.bcc)) {
                for (int n = in.readByte(); n > 0; n--) {
                    list.add(contact(in));
                }
            }
            in.readInt();
            in.readInt();
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            m.body = new String(text, StandardCharsets.UTF_8);
            for (int n = in.readByte(); n > 0; n--) {
                Attachment a = new Attachment();
                a.ref = u8s(in);
                a.name = u16s(in);
                in.readInt();
                m.atts.add(a);
            }
            return m;
        }

        /** EMAIL with the body cut to maxChars (its full length in BODY's first int). */
        void write(DataOutputStream o, int maxChars) throws IOException {
            writeU8s(o, mailbox);
            writeU8s(o, id);
            writeU16s(o, subject);
            o.writeInt(time);
            o.writeByte(flag);
            for (String[] c : Arrays.asList(from, replyTo)) {
                writeU8s(o, c[0]);
                writeU8s(o, c[1]);
            }
            for (List<String[]> list : Arrays.asList(to, cc, bcc)) {
                o.writeByte(list.size());
                for (String[] c : list) {
                    writeU8s(o, c[0]);
                    writeU8s(o, c[1]);
                }
            }
            o.writeInt(body.length());
            o.writeInt(0);
            byte[] text = body.substring(0, Math.min(body.length(), maxChars)).getBytes(StandardCharsets.UTF_8);
            o.writeInt(text.length);
            o.write(text);
            o.writeByte(atts.size());
            for (Attachment a : atts) {
                writeU8s(o, a.ref);
                writeU16s(o, a.name);
                o.writeInt(a.data.length);
            }
        }
    }

    public void handle(Session session, String sid, DataInputStream in) throws IOException {
        int request = in.readUnsignedByte();
        String user = session.user;
        switch (request) {
            case 1:
            case 2: {
                String original = request == 2 ? u8s(in) : null;
                Mail m = Mail.read(in);
                reply(session, request, sid, out -> out.writeByte(send(user, m, original)));
                break;
            }
            case 3: {
                Mail m = find(user, u8s(in), u8s(in));
                if (m != null) {
                    reply(session, 3, sid, out -> {
                        out.writeByte(0);
                        writeU8s(out, m.mailbox);
                        writeU8s(out, m.id);
                        out.writeInt(m.body.length());
                        out.writeInt(0);
                        byte[] text = m.body.getBytes(StandardCharsets.UTF_8);
                        out.writeInt(text.length);
                        out.write(text);
                    });
                }
                break;
            }
            case 4: {
                String box = u8s(in), id = u8s(in);
                synchronized (this) {
                    Mail m = find(user, box, id);
                    if (m != null) {
                        mailboxes.get(key(box)).remove(m);
                        waiting(user).remove(m);
                    }
                }
                break;
            }
            case 8:
                reply(session, 8, sid, out -> {
                    for (String[] a : accounts(user)) {
                        writeU8s(out, a[1]);
                        out.writeByte(2);
                        out.writeByte(1);
                        writeU16s(out, a[2]);
                        out.writeByte(2);
                        writeU16s(out, "0");
                    }
                });
                announce(user);
                break;
            case 9:
                announce(user);
                break;
            case 11: {
                int count = in.readInt(), maxChars = in.readInt();
                List<Mail> list = waiting(user);
                for (int i = 0; i < count; i++) {
                    Mail m;
                    synchronized (this) {
                        if (list.isEmpty()) {
                            break;
                        }
                        m = list.remove(0);
                    }
                    reply(session, 101, sid, out -> {
                        out.writeByte(0);
                        m.write(out, maxChars);
                    });
                }
                break;
            }
            default:
                System.out.println("stand-in: mail request " + request + " not kept");
        }
    }

    /**
     * Sends a mail of user's (for a reply or forward: answering the mail originalId of its mailbox).
     * Result 0 delivered, 1 an attachment not accessible, 2 failed (an unknown sender or recipient).
     */
    synchronized int send(String user, Mail m, String originalId) {
        String[] sender = accounts.get(key(m.mailbox));
        Set<String> rcpts = new java.util.LinkedHashSet<>();
        for (List<String[]> list : Arrays.asList(m.to, m.cc, m.bcc)) {
            for (String[] r : list) {
                rcpts.add(key(r[0]));
            }
        }
        if (sender == null || !sender[0].equals(user) || rcpts.isEmpty()) {
            return 2;
        }
        if (sent.contains(user + "\t" + m.id)) {
            return 0;
        }
        for (String r : rcpts) {
            if (!accounts.containsKey(r)) {
                return 2;
            }
        }
        if (originalId != null) {
            Mail original = find(user, m.mailbox, originalId);
            if (original == null) {
                return 2;
            }
            m.body += "\n\n--- Original Message ---\nFrom: " + original.from[0] + "\nSubject: " + original.subject
                    + "\n" + original.body;
        }
        Server.Service files = server.services.get(FileService.TYPE);
        for (Attachment a : m.atts) {
            try {
                a.data = files instanceof FileService ? ((FileService) files).read(user, a.ref) : attachment(user, a.ref);
            } catch (IOException e) {
                a.data = null;
            }
            if (a.data == null) {
                return 1;
            }
        }
        for (String r : rcpts) {
            String[] account = accounts.get(r);
            Mail copy = new Mail();
            copy.mailbox = account[1];
            copy.id = "m" + nextId++;
            copy.subject = m.subject;
            copy.time = (int) (System.currentTimeMillis() / 1000);
            copy.from = new String[] {sender[1], sender[2]};
            copy.to = m.to;
            copy.cc = m.cc;
            copy.body = m.body;
            for (Attachment a : m.atts) {
                Attachment c = new Attachment();
                c.ref = "mail/" + copy.id + "/" + copy.atts.size();
                c.name = a.name;
                c.data = a.data;
                c.readers.add(account[0]);
                attachments.put(c.ref, c);
                copy.atts.add(c);
            }
            deliver(account[0], copy);
        }
        sent.add(user + "\t" + m.id);
        return 0;
    }

    /** Puts a mail in its mailbox, its owner's waiting list, and tells the owner if logged in. */
    void deliver(String owner, Mail m) {
        synchronized (this) {
            mailboxes.computeIfAbsent(key(m.mailbox), k -> new ArrayList<>()).add(m);
            waiting(owner).add(m);
        }
        new Thread(() -> announce(owner), "mail-announce").start();
    }

    /** 104: the number of mails waiting, to the user if logged in. */
    void announce(String user) {
        Session s = server.session(user);
        if (s != null) {
            try {
                int n;
                synchronized (this) {
                    n = waiting(user).size();
                }
                reply(s, 104, "", out -> out.writeInt(n));
            } catch (IOException e) {
                // gone
            }
        }
    }

    /** The bytes of a mail attachment (ref "mail/<id>/<n>") that user may read, else null. */
    public synchronized byte[] attachment(String user, String ref) {
        Attachment a = attachments.get(ref);
        return a != null && a.readers.contains(Users.key(user)) ? a.data : null;
    }

    /** The number of mails kept in the mailbox of address. */
    public synchronized int mailboxSize(String address) {
        return mailboxes.getOrDefault(key(address), new ArrayList<>()).size();
    }

    synchronized Mail find(String user, String box, String id) {
        String[] account = accounts.get(key(box));
        if (account == null || !account[0].equals(user)) {
            return null;
        }
        for (Mail m : mailboxes.getOrDefault(key(box), new ArrayList<>())) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    synchronized List<String[]> accounts(String user) {
        List<String[]> list = new ArrayList<>();
        for (String[] a : accounts.values()) {
            if (a[0].equals(user)) {
                list.add(a);
            }
        }
        return list;
    }

    /** Adds an account; an error text, or null when added. */
    public synchronized String addAccount(String user, String address, String name) {
        address = address == null ? "" : address.trim();
        if (address.indexOf('@') <= 0 || address.length() > 100) {
            return "Please enter an address like name@localhost.";
        }
        if (accounts.containsKey(key(address))) {
            return "The address " + address + " is taken.";
        }
        accounts.put(key(address), new String[] {Users.key(user), address, name == null ? "" : name.trim()});
        accountsChanged(Users.key(user));
        return null;
    }

    synchronized void removeAccount(String user, String address) {
        String[] a = accounts.get(key(address));
        if (a != null && a[0].equals(user)) {
            accounts.remove(key(address));
            List<Mail> box = mailboxes.remove(key(address));
            if (box != null) {
                waiting(user).removeAll(box);
            }
            accountsChanged(user);
        }
    }

    /** 103: the owner, if logged in, is to ask for the account list again. */
    private void accountsChanged(String user) {
        Session s = server.session(user);
        try {
            if (s != null) {
                reply(s, 103, "", out -> { });
            }
        } catch (IOException e) {
            // gone
        }
    }

    private synchronized List<Mail> waiting(String user) {
        return waiting.computeIfAbsent(user, k -> new ArrayList<>());
    }

    /** The account page (moapp:moemail:..., "moapp:" stripped by the web service): accounts, delete links, a form. */
    public String page(Session session, String url, Map<String, String> params) throws IOException {
        String user = session.user;
        String note = "";
        if (url.startsWith("moemail:AddAccount")) {
            String error = addAccount(user, params.get("address"), params.get("name"));
            note = error != null ? error : "Account added.";
        } else if (url.startsWith("moemail:RemoveAccount")) {
            removeAccount(user, params.getOrDefault("address", ""));
            note = "Account deleted.";
        } else if (!url.startsWith("moemail:ShowAccountList")) {
            return null;
        }
        StringBuilder h = new StringBuilder("<title>Email Accounts</title><h1>Email Accounts</h1>");
        if (!note.isEmpty()) {
            h.append("<p><b>").append(html(note)).append("</b></p>");
        }
        List<String[]> list = accounts(user);
        if (list.isEmpty()) {
            h.append("<p>You have no email accounts.</p>");
        }
        for (String[] a : list) {
            h.append("<p>").append(html(a[1])).append(a[2].isEmpty() ? "" : " (" + html(a[2]) + ")")
                    .append(" <a href=\"moapp:moemail:RemoveAccount?address=")
                    .append(URLEncoder.encode(a[1], "UTF-8")).append("\">Delete</a></p>");
        }
        h.append("<form action=\"moapp:moemail:AddAccount\" method=\"post\">")
                .append("Address: <input type=\"text\" name=\"address\" value=\"\">")
                .append("Name: <input type=\"text\" name=\"name\" value=\"\">")
                .append("<input type=\"submit\" value=\"Add account\"></form>")
                .append("<p><a href=\"moemail:RefreshAccountList\">Refresh</a> ")
                .append("<a href=\"moemail:_ShowEmailList\">Email list</a></p>");
        return h.toString();
    }

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static void reply(Session s, int type, String sid, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(type);
        body.write(o);
        s.reply(TYPE, sid, b.toByteArray());
    }

    private static String key(String address) {
        return address == null ? "" : address.trim().toLowerCase();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String u8s(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedByte()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static String u16s(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static String[] contact(DataInputStream in) throws IOException {
        return new String[] {u8s(in), u8s(in)};
    }

    static void writeU8s(DataOutputStream o, String s) throws IOException {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        o.writeByte(b.length);
        o.write(b);
    }

    static void writeU16s(DataOutputStream o, String s) throws IOException {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        o.writeShort(b.length);
        o.write(b);
    }
}
