/*
 * Stand-in for the server's contact backup (shared/map/contacts-device.md 5a/5b): the page source of
 * "mocontacts:" (moapp:mocontacts:...). Each user's backed-up contacts are kept in
 * <dataDir>/contacts/<user>.mocontacts, in the client's own blob (u16 count, count x contact; contact =
 * u8 idLen, id, u8 n, n x (u8 key, u16 len, bytes), key 2 email 3 name 4 mobile 5 home 6 office).
 * - ShowContacts: the backup page: what the server holds, with the client's page actions
 *   uploadContacts?url=..\timport=0|1 and downloadContacts?url=..\turlAfter=..;
 * - Upload (posted "mobinary:application/mocontacts"): merges the contacts into the store as the client
 *   matches them (ContactEntry.isSameAs: id, else email ignoring case, else name); new ones get an id;
 * - Download (web request 10): the store as application/mocontacts.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactStore implements Pages {
    /** Wire keys of the fields 1..5 (email, name, mobile, home, office); field 0 is the id. */
    static final int[] KEYS = {0, 2, 3, 4, 5, 6};
    private final File dir;

    public ContactStore(Server server) {
        dir = new File(server.dataDir, "contacts");
    }

    public String page(Session s, String url, Map<String, String> params) throws IOException {
        StringBuilder h = new StringBuilder("<title>Contacts backup</title>");
        if (url.startsWith("mocontacts:Upload")) {
            String blob = params.get("mobinary");
            if (blob == null || !"application/mocontacts".equals(params.get("mobinary.type"))) {
                h.append("<p>No contacts were sent.</p>");
            } else {
                List<String[]> received = read(blob.getBytes(StandardCharsets.ISO_8859_1));
                int added = merge(s.user, received);
                h.append("<p>Received ").append(received.size()).append(" contacts: ").append(added).append(" new, ")
                        .append(received.size() - added).append(" updated.</p>");
            }
        } else if (!url.startsWith("mocontacts:ShowContacts")) {
            return null;
        }
        List<String[]> stored = load(s.user);
        h.append("<p>The server holds ").append(stored.size()).append(" contacts.</p>");
        for (String[] c : stored) {
            h.append(HttpSite.escape(c[2].isEmpty() ? c[1] : c[2])).append("<br/>");
        }
        h.append("<a href=\"uploadContacts?url=moapp:mocontacts:Upload\timport=0\">Back up contacts</a><br/>")
                .append("<a href=\"uploadContacts?url=moapp:mocontacts:Upload\timport=1\">Back up with phone contacts</a><br/>")
                .append("<a href=\"downloadContacts?url=moapp:mocontacts:Download\turlAfter=moapp:mocontacts:ShowContacts\">")
                .append("Restore to phone</a><br/>");
        return h.toString();
    }

    /** Web request 10 for mocontacts:Download: {mime, the user's store as a blob}. */
    public Object[] resource(Session s, String url) throws IOException {
        if (!url.startsWith("mocontacts:Download")) {
            return null;
        }
        return new Object[] {"application/mocontacts", write(load(s.user))};
    }

    /** Upserts each received contact; returns how many were new. */
    synchronized int merge(String user, List<String[]> received) throws IOException {
        List<String[]> stored = load(user);
        int added = 0;
        for (String[] c : received) {
            String[] old = null;
            for (String[] o : stored) {
                if (same(o, c)) {
                    old = o;
                }
            }
            if (old == null) {
                c[0] = c[0].isEmpty() ? "c" + (stored.size() + 1) : c[0];
                stored.add(c);
                added++;
            } else {
                for (int f = 1; f < 6; f++) {
                    old[f] = c[f];
                }
            }
        }
        Files.createDirectories(dir.toPath());
        Files.write(new File(dir, user + ".mocontacts").toPath(), write(stored));
        return added;
    }

    /** ContactEntry.isSameAs: by id when both have one, else by email (ignoring case), else by name. */
    static boolean same(String[] a, String[] b) {
        if (!a[0].isEmpty() && !b[0].isEmpty()) {
            return a[0].equals(b[0]);
        }
        if (!a[1].isEmpty() || !b[1].isEmpty()) {
            return a[1].equalsIgnoreCase(b[1]);
        }
        return (!a[2].isEmpty() || !b[2].isEmpty()) && a[2].equalsIgnoreCase(b[2]);
    }

    synchronized List<String[]> load(String user) throws IOException {
        File f = new File(dir, user + ".mocontacts");
        return f.exists() ? read(Files.readAllBytes(f.toPath())) : new ArrayList<String[]>();
    }

    static List<String[]> read(byte[] blob) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
        List<String[]> list = new ArrayList<>();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            String[] c = {"", "", "", "", "", ""};
            c[0] = str(in, in.readUnsignedByte());
            for (int k = in.readUnsignedByte(); k > 0; k--) {
                int key = in.readUnsignedByte();
                String v = str(in, in.readUnsignedShort());
                if (key >= 2 && key <= 6) {
                    c[key - 1] = v;
                }
            }
            list.add(c);
        }
        return list;
    }

    static byte[] write(List<String[]> contacts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(contacts.size());
        for (String[] c : contacts) {
            byte[] id = c[0].getBytes(StandardCharsets.UTF_8);
            o.writeByte(id.length);
            o.write(id);
            o.writeByte(5);
            for (int f = 1; f < 6; f++) {
                byte[] v = c[f].getBytes(StandardCharsets.UTF_8);
                o.writeByte(KEYS[f]);
                o.writeShort(v.length);
                o.write(v);
            }
        }
        return b.toByteArray();
    }

    private static String str(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
