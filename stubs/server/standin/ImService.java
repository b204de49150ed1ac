/*
 * Stand-in for the server's IM gateway (component service IMSI, default 5; the client's ProtocolMessage) and
 * its pages (moapp:moim:ShowAccounts, AddAccount, EditAccount, SaveAccount; moim:MyProfile, SaveProfile).
 * The stand-in plays the IM networks itself: on every IM type of TYPES the members are the stand-in's
 * users (an IM ID is a user name, its password that user's password). In memory it keeps each user's IM
 * accounts (type, ID, password, auto login, invisible), each IM ID's nickname, personal message and buddy
 * list with groups, and who is logged in to which IM ID from which session with which presence. Presence,
 * messages, pictures, files and typing go to the sessions logged in to the other IM ID.
 * Record "LE" (the client's ListEntry): u8 count, count x (u8 tag, varint length, data); tags 1 ID,
 * 2 nickname, 3 personal message, 11 IM type, 12 presence, 20 group name, 28 account flags, 29 features.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImService implements Server.Service, Pages {
    public static final int TYPE = 5;
    /** The IM networks played: type, name. */
    static final String[][] TYPES = {{"1", "MSN"}, {"2", "Google Talk"}, {"3", "Yahoo Messenger"}, {"4", "ICQ"},
        {"5", "AOL Messenger"}, {"10", "Facebook IM"}, {"20", "Stand-in IM"}};
    private final Server server;
    /** IM accounts by owner + TAB + IM key: {owner, type, id, password, autoLogin "1"/"", invisible "1"/""}. */
    private final Map<String, String[]> accounts = new LinkedHashMap<>();
    /** Buddy lists by IM key ("type:id"): buddy ID to group. */
    private final Map<String, Map<String, String>> buddies = new HashMap<>();
    /** Nickname and personal message by IM key. */
    private final Map<String, String[]> profiles = new HashMap<>();
    /** Logged-in IM keys: the session and the presence (0 invisible, 1 online, 2 away, 3 busy). */
    private final Map<String, Object[]> logins = new HashMap<>();

    public ImService(Server server) {
        this.server = server;
        server.pages.put("moim:", this);
    }

    static String key(int type, String id) {
        return type + ":" + id.toLowerCase();
    }

    /** A record read from the client: its tags (first value of each). */
    static Map<Integer, byte[]> readLe(DataInputStream in) throws IOException {
        Map<Integer, byte[]> m = new HashMap<>();
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            int tag = in.readUnsignedByte();
            int len = 0;
            int b;
            do {
                b = in.readUnsignedByte();
                len = (len << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
            m.putIfAbsent(tag, WebService.bytes(in, len));
        }
        return m;
    }

    /** A record to the client: pairs of tag and value (String UTF-8, Integer 4 bytes, Byte 1 byte); nulls skipped. */
    static byte[] le(Object... fields) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int count = 0;
        for (int i = 0; i < fields.length; i += 2) {
            Object v = fields[i + 1];
            if (v == null) {
                continue;
            }
            byte[] d = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : v instanceof Byte
                    ? new byte[] {(Byte) v} : java.nio.ByteBuffer.allocate(4).putInt((Integer) v).array();
            b.write((Integer) fields[i]);
            for (int shift = 28; shift > 0; shift -= 7) {
                if (d.length >> shift != 0) {
                    b.write(((d.length >> shift) & 0x7f) | 0x80);
                }
            }
            b.write(d.length & 0x7f);
            b.write(d, 0, d.length);
            count++;
        }
        byte[] r = b.toByteArray();
        byte[] out = new byte[r.length + 1];
        out[0] = (byte) count;
        System.arraycopy(r, 0, out, 1, r.length);
        return out;
    }

    static int type(Map<Integer, byte[]> le) {
        byte[] t = le.get(11);
        return t == null ? 0 : t[0];
    }

    static String id(Map<Integer, byte[]> le) {
        byte[] i = le.get(1);
        return i == null ? "" : new String(i, StandardCharsets.UTF_8);
    }

    /** The session logged in to an IM key, if it is still connected. */
    private Object[] login(String key) {
        Object[] l = logins.get(key);
        if (l != null && server.session(((Session) l[0]).user == null ? "" : ((Session) l[0]).user) != l[0]) {
            logins.remove(key);
            return null;
        }
        return l;
    }

    private int presence(String key) {
        Object[] l = login(key);
        return l == null ? 0 : (Integer) l[1];
    }

    private String[] profile(String key) {
        return profiles.computeIfAbsent(key, k -> new String[] {"", ""});
    }

    private static String empty(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /** An IM ID as others see it: type, ID, nickname, message, presence, features (pictures, files), group. */
    private byte[] contact(int type, String id, String group) {
        String[] p = profile(key(type, id));
        return le(11, (byte) type, 1, id, 2, empty(p[0]), 3, empty(p[1]), 12, (byte) presence(key(type, id)),
                29, 4 | 8, 20, group);
    }

    private static byte[] header(int type, String id) {
        return le(11, (byte) type, 1, id);
    }

    private String[] account(String owner, int type, String id) {
        return accounts.get(owner + "\t" + key(type, id));
    }

    /** An account of the list: type, ID, flags (1 profile, 2 status, 16 invisible login, 32 edit, 64 auto, 128 invisible). */
    private static byte[] accountLe(String[] a, Integer presence) {
        int flags = 1 | 2 | 16 | 32 | (a[4].isEmpty() ? 0 : 64) | (a[5].isEmpty() ? 0 : 128);
        return le(11, (byte) Integer.parseInt(a[1]), 1, a[2], 12, presence == null ? null : (byte) (int) presence, 28, flags);
    }

    private Map<String, String> buddyList(String key) {
        return buddies.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    static void send(Session s, int type, String sid, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(type);
        body.write(o);
        s.reply(TYPE, sid == null ? "" : sid, b.toByteArray());
    }

    public synchronized void handle(Session s, String sid, DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        if (type == 6) {
            sendAccounts(s, sid);
            return;
        }
        if (type == 18) {
            int t = in.readUnsignedByte();
            String name = typeName(t);
            send(s, 18, sid, o -> {
                o.writeByte(t);
                WebService.str2(o, name == null ? "" : name);
                byte[] icon = name == null ? new byte[0] : CommunityService.png(0x3060c0 + t * 0x101010, 16);
                o.writeInt(icon.length);
                o.write(icon);
            });
            return;
        }
        Map<Integer, byte[]> me = readLe(in);
        int t = type(me);
        String id = id(me);
        String key = key(t, id);
        String[] acct = account(s.user, t, id);
        if (acct == null) {
            if (type == 4) {
                send(s, 4, sid, o -> {
                    o.write(le(11, (byte) t, 1, id));
                    o.writeByte(1);
                });
            }
            return;
        }
        Object[] mine = login(key);
        boolean online = mine != null && mine[0] == s;
        switch (type) {
            case 4: {
                int result = acct[3].isEmpty() ? 1 : server.users.exists(id) && server.users.check(id, acct[3]) ? 0 : 2;
                byte[] p = me.get(12);
                int presence = p == null ? 1 : p[0];
                byte[] flags = me.get(28); // the login carries the account's flags: its invisible login choice (128) is kept
                if (flags != null && flags.length == 4) {
                    acct[5] = (flags[3] & 128) != 0 ? "1" : "";
                }
                if (result == 0) {
                    if (mine != null && mine[0] != s) {
                        send((Session) mine[0], 10, null, o -> {
                            o.write(header(t, id));
                            o.writeByte(0);
                        });
                    }
                    logins.put(key, new Object[] {s, presence});
                }
                send(s, 4, sid, o -> {
                    o.write(accountLe(acct, presence));
                    o.writeByte(result);
                });
                if (result == 0) {
                    sendGroups(s, t, id);
                    sendContacts(s, 2, null, t, id, false);
                    tellWatchers(t, id);
                }
                break;
            }
            case 5:
            case 11:
                if (online) {
                    logins.remove(key);
                    tellWatchers(t, id);
                }
                if (type == 11) {
                    accounts.remove(s.user + "\t" + key);
                }
                break;
            case 2:
            case 3:
                if (online) {
                    sendContacts(s, type, sid, t, id, type == 2);
                }
                break;
            case 12:
            case 13: {
                String buddy = new String(WebService.bytes(in, in.readUnsignedByte()), StandardCharsets.UTF_8).trim();
                Map<String, String> list = buddyList(key);
                list.keySet().removeIf(b -> b.equalsIgnoreCase(buddy));
                if (type == 12 && !buddy.isEmpty()) {
                    list.put(buddy, "Friends");
                    if (online) {
                        send(s, 7, null, o -> {
                            o.write(header(t, id));
                            o.write(contact(t, buddy, "Friends"));
                        });
                    }
                }
                break;
            }
            case 23:
                if (online) {
                    mine[1] = in.readUnsignedByte();
                    tellWatchers(t, id);
                }
                break;
            case 1:
            case 24:
            case 25: {
                Map<Integer, byte[]> to = readLe(in);
                String name = type == 25 ? WebService.str2(in) : null;
                byte[] data = WebService.bytes(in, in.readInt());
                Object[] target = login(key(type(to), id(to)));
                if (online && target != null) {
                    byte[] sender = contact(t, id, null);
                    send((Session) target[0], type, null, o -> {
                        o.write(sender);
                        o.write(header(type(to), id(to)));
                        if (name != null) {
                            WebService.str2(o, name);
                        }
                        o.writeInt(data.length);
                        o.write(data);
                    });
                }
                break;
            }
            case 21: {
                int state = in.readUnsignedByte();
                for (int n = in.readUnsignedShort(); n > 0 && online; n--) {
                    Map<Integer, byte[]> to = readLe(in);
                    Object[] target = login(key(type(to), id(to)));
                    if (target != null) {
                        send((Session) target[0], 21, null, o -> {
                            o.write(header(type(to), id(to)));
                            o.writeByte(state);
                            o.writeShort(1);
                            o.write(header(t, id));
                        });
                    }
                }
                break;
            }
            default:
                System.out.println("stand-in: IM request " + type + " not handled");
        }
    }

    static String typeName(int type) {
        for (String[] t : TYPES) {
            if (Integer.parseInt(t[0]) == type) {
                return t[1];
            }
        }
        return null;
    }

    /** Reply / push 6: the user's IM accounts. */
    private void sendAccounts(Session s, String sid) throws IOException {
        List<byte[]> list = new ArrayList<>();
        for (String[] a : accounts.values()) {
            if (a[0].equals(s.user)) {
                list.add(accountLe(a, null));
            }
        }
        send(s, 6, sid, o -> {
            for (byte[] a : list) {
                o.write(a);
            }
        });
    }

    /** Push 22: the groups of the buddy list. */
    private void sendGroups(Session s, int t, String id) throws IOException {
        List<String> groups = new ArrayList<>();
        for (String g : buddyList(key(t, id)).values()) {
            if (!groups.contains(g)) {
                groups.add(g);
            }
        }
        send(s, 22, null, o -> {
            o.write(header(t, id));
            o.writeShort(groups.size());
            for (String g : groups) {
                o.write(le(1, g));
            }
        });
    }

    /** Reply 2 (online ones) / 3 (all): the account, then its contacts with presence. */
    private void sendContacts(Session s, int type, String sid, int t, String id, boolean onlineOnly) throws IOException {
        List<byte[]> list = new ArrayList<>();
        for (Map.Entry<String, String> b : buddyList(key(t, id)).entrySet()) {
            if (!onlineOnly || presence(key(t, b.getKey())) != 0) {
                list.add(contact(t, b.getKey(), b.getValue()));
            }
        }
        send(s, type, sid, o -> {
            o.write(header(t, id));
            for (byte[] c : list) {
                o.write(c);
            }
        });
    }

    /** A user's session ended (LOGOUT, or the socket closed): her IM logins from it end, and their watchers are told. */
    public synchronized void loggedOut(Session s) {
        for (String[] a : accounts.values()) {
            Object[] l = logins.get(key(Integer.parseInt(a[1]), a[2]));
            if (l != null && l[0] == s) {
                logins.remove(key(Integer.parseInt(a[1]), a[2]));
                tellWatchers(Integer.parseInt(a[1]), a[2]);
            }
        }
    }

    /** Push 7 to every logged-in IM ID that has this one in its buddy list: its new presence and profile. */
    private void tellWatchers(int t, String id) {
        for (String k : new ArrayList<>(logins.keySet())) {
            Object[] l = login(k);
            String group = buddies.getOrDefault(k, new HashMap<>()).get(id);
            if (l != null && group != null && k.startsWith(t + ":")) {
                String watcher = k.substring(k.indexOf(':') + 1);
                try {
                    send((Session) l[0], 7, null, o -> {
                        o.write(header(t, watcher));
                        o.write(contact(t, id, group));
                    });
                } catch (IOException e) {
                    // that watcher's link is gone: its own session ends
                }
            }
        }
    }

    private static String html(String s) {
        return HttpSite.escape(s == null ? "" : s);
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + html(value) + "\">";
    }

    /** The pages ("moapp:" stripped by the web service): account forms, their saving, my profile. */
    public synchronized String page(Session s, String url, Map<String, String> params) throws IOException {
        String type = params.getOrDefault("accountType", params.getOrDefault("type", ""));
        String id = params.getOrDefault("accountId", params.getOrDefault("id", "")).trim();
        String[] acct = type.matches("\\d+") ? account(s.user, Integer.parseInt(type), id) : null;
        StringBuilder h = new StringBuilder();
        if (url.startsWith("moim:ShowAccounts")) {
            // the chat module: the client's own contact list screen, in a tab
            return "<title>Chat</title><frameset><frame src=\"moim:ShowAllContacts\" title=\"Chats\"></frameset>";
        } else if (url.startsWith("moim:ShowAllContacts")) {
            // that tab's page is the client's own screen: nothing to change
            return "";
        } else if (url.startsWith("moim:AddAccount")) {
            String t = url.substring("moim:AddAccount".length()).replaceAll("\\?.*", "");
            h.append("<title>Add account</title><form action=\"moapp:moim:SaveAccount\" method=\"post\">");
            if (typeName(t.isEmpty() ? -1 : Integer.parseInt(t)) != null) {
                h.append("<b>").append(html(typeName(Integer.parseInt(t)))).append("</b><br/>").append(hidden("type", t));
            } else {
                h.append("<select name=\"type\" title=\"Network\">");
                for (String[] n : TYPES) {
                    h.append("<option value=\"").append(n[0]).append("\">").append(html(n[1])).append("</option>");
                }
                h.append("</select>");
            }
            h.append("ID: <input type=\"text\" name=\"id\" value=\"\">Password: <input type=\"password\" name=\"password\" value=\"\">")
                    .append("<input type=\"checkbox\" name=\"auto\" title=\"Log in automatically\">")
                    .append("<input type=\"submit\" value=\"Add account\"></form>");
        } else if (url.startsWith("moim:EditAccount") && acct != null) {
            h.append("<title>Edit account</title><b>").append(html(typeName(Integer.parseInt(type)))).append(": ")
                    .append(html(id)).append("</b><form action=\"moapp:moim:SaveAccount\" method=\"post\">")
                    .append(hidden("type", type)).append(hidden("id", id))
                    .append("Password: <input type=\"password\" name=\"password\" value=\"\">")
                    .append("<input type=\"checkbox\" name=\"auto\" title=\"Log in automatically\"").append(acct[4].isEmpty() ? "" : " checked").append(">")
                    .append("<input type=\"checkbox\" name=\"invisible\" title=\"Invisible login\"").append(acct[5].isEmpty() ? "" : " checked").append(">")
                    .append("<input type=\"submit\" value=\"Save\"></form>");
        } else if (url.startsWith("moim:SaveAccount")) {
            String password = params.getOrDefault("password", "");
            if (!type.matches("\\d+") || typeName(Integer.parseInt(type)) == null || id.isEmpty() || acct == null && password.isEmpty()) {
                h.append("<title>Account</title><p>Please give the network, the ID and the password.</p>");
            } else {
                if (acct == null) {
                    acct = new String[6];
                    acct[0] = s.user;
                    acct[1] = type;
                    acct[2] = id;
                    accounts.put(s.user + "\t" + key(Integer.parseInt(type), id), acct);
                }
                acct[3] = password.isEmpty() ? acct[3] : password;
                acct[4] = params.containsKey("auto") ? "1" : "";
                acct[5] = params.containsKey("invisible") ? "1" : "";
                sendAccounts(s, null);
                h.append("<title>Account</title><p>Account ").append(html(id)).append(" saved.</p>");
            }
        } else if (url.startsWith("moim:MyProfile") && acct != null) {
            String[] p = profile(key(Integer.parseInt(type), id));
            h.append("<title>My Profile</title><b>").append(html(id)).append("</b><form action=\"moapp:moim:SaveProfile\" method=\"post\">")
                    .append(hidden("type", type)).append(hidden("id", id))
                    .append("Nickname: <input type=\"text\" name=\"nick\" value=\"").append(html(p[0])).append("\">")
                    .append("Personal message: <input type=\"text\" name=\"message\" value=\"").append(html(p[1])).append("\">")
                    .append("<input type=\"submit\" value=\"Save\"></form>");
        } else if (url.startsWith("moim:SaveProfile") && acct != null) {
            String[] p = profile(key(Integer.parseInt(type), id));
            p[0] = params.getOrDefault("nick", "").trim();
            p[1] = params.getOrDefault("message", "").trim();
            tellWatchers(Integer.parseInt(type), id);
            h.append("<title>My Profile</title><p>Profile saved.</p>");
        } else {
            return null;
        }
        return h.toString();
    }
}
