/*
 * Stand-in for the server's chat room service (component service CRSI, default 0x10; the client's
 * ChatRoomPacket) and its room list page (moapp:mochatroom:ShowRooms: mochatroom:EnterRoom links, a form
 * that opens a new room, with a password if one is given). Rooms are kept in memory with their members
 * (user name and the session that entered); it starts with two open rooms. A member's messages go to the
 * other members' sessions, entering and leaving are told to the others (18/19), and after a new login
 * request 1 names the user's rooms (45 each) so the client enters them again.
 * Body: u8 type, then int32 room, S-str (u16 length + UTF-8) ids, nicknames, password, I-bytes data.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class RoomService implements Server.Service, Pages {
    public static final int TYPE = 0x10;
    private final Server server;
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();

    static final class Room {
        int id;
        String name, password;
        /** Members: user name to the session it entered from. */
        final Map<String, Session> members = new LinkedHashMap<>();
    }

    public RoomService(Server server) {
        this.server = server;
        server.pages.put("mochatroom:", this);
        open("Lobby", "");
        open("Music", "");
    }

    private Room open(String name, String password) {
        Room r = new Room();
        r.id = rooms.size() + 1;
        r.name = name;
        r.password = password;
        rooms.put(r.id, r);
        return r;
    }

    private static String enterUrl(Room r, String password) {
        return "EnterRoom?ROOMID=" + r.id + "\tROOMNAME=" + r.name + (password.isEmpty() ? "" : "\tPASSWORD=" + password);
    }

    private static void send(Session s, int type, String sid, ImService.Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(type);
        body.write(o);
        s.reply(TYPE, sid == null ? "" : sid, b.toByteArray());
    }

    /** Sends a packet to the other members still connected. */
    private void others(Room r, String user, int type, ImService.Body body) throws IOException {
        for (Map.Entry<String, Session> m : r.members.entrySet()) {
            if (!m.getKey().equals(user) && server.session(m.getKey()) == m.getValue()) {
                send(m.getValue(), type, null, body);
            }
        }
    }

    public synchronized void handle(Session s, String sid, DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        if (type == 1) {
            for (Room r : rooms.values()) {
                if (r.members.containsKey(s.user)) {
                    send(s, 45, null, o -> WebService.str2(o, enterUrl(r, r.password)));
                }
            }
            return;
        }
        int id = in.readInt();
        Room r = rooms.get(id);
        if (r == null) {
            return;
        }
        String me = s.user;
        switch (type) {
            case 9: {
                // 0 entered, 2 wrong password, 3 already in from this session
                String password = WebService.str2(in);
                int status = !password.equals(r.password) ? 2 : r.members.get(me) == s ? 3 : 0;
                boolean isNew = status == 0 && r.members.put(me, s) == null;
                send(s, 9, sid, o -> {
                    o.writeByte(status);
                    o.writeInt(id);
                });
                if (status == 2) {
                    send(s, 44, null, o -> {
                        o.writeInt(id);
                        o.writeInt(0xcc0000);
                        o.writeByte(0);
                        byte[] text = "Wrong password.".getBytes("UTF-8");
                        o.writeInt(text.length);
                        o.write(text);
                    });
                }
                if (isNew) {
                    others(r, me, 18, o -> {
                        o.writeInt(id);
                        WebService.str2(o, me);
                        WebService.str2(o, me);
                    });
                }
                break;
            }
            case 11:
                send(s, 11, sid, o -> {
                    o.writeShort(r.members.size());
                    for (String m : r.members.keySet()) {
                        WebService.str2(o, m);
                        WebService.str2(o, m);
                    }
                });
                break;
            case 47:
                send(s, 47, sid, o -> {
                    o.writeInt(id);
                    o.writeByte(2);
                    WebService.str2(o, "Members");
                    WebService.str2(o, "mochatroom:ShowPeerList?roomId=" + id);
                    WebService.str2(o, "Room list");
                    WebService.str2(o, "moapp:mochatroom:ShowRooms");
                });
                break;
            case 12: {
                String to = WebService.str2(in);
                in.readUnsignedByte();
                int format = in.readUnsignedByte();
                byte[] data = WebService.bytes(in, in.readInt());
                if (r.members.get(me) != s) {
                    return;
                }
                ImService.Body message = o -> {
                    o.writeInt(id);
                    WebService.str2(o, me);
                    WebService.str2(o, to);
                    o.writeByte(0);
                    o.writeByte(format);
                    o.writeInt(data.length);
                    o.write(data);
                };
                Session one = to.isEmpty() ? null : r.members.get(to);
                if (one != null) {
                    send(one, 17, null, message);
                } else if (to.isEmpty()) {
                    others(r, me, 17, message);
                }
                break;
            }
            case 10:
                if (r.members.remove(me) != null) {
                    others(r, me, 19, o -> {
                        o.writeInt(id);
                        WebService.str2(o, me);
                        WebService.str2(o, me);
                    });
                }
                break;
            default:
                System.out.println("stand-in: room request " + type + " not handled");
        }
    }

    /** The room list ("moapp:" stripped by the web service); posting its form opens a room. */
    public synchronized String page(Session s, String url, Map<String, String> params) {
        if (!url.startsWith("mochatroom:ShowRooms")) {
            return null;
        }
        StringBuilder h = new StringBuilder("<title>Chat rooms</title>");
        String name = params.getOrDefault("name", "").trim();
        if (!name.isEmpty()) {
            Room r = open(name, params.getOrDefault("password", ""));
            h.append("<p>Room ").append(HttpSite.escape(name)).append(" opened: <a href=\"mochatroom:")
                    .append(HttpSite.escape(enterUrl(r, r.password))).append("\">Enter</a></p>");
        }
        for (Room r : rooms.values()) {
            if (r.password.isEmpty()) {
                h.append("<a href=\"mochatroom:").append(HttpSite.escape(enterUrl(r, ""))).append("\">")
                        .append(HttpSite.escape(r.name)).append("</a>");
            } else {
                h.append(HttpSite.escape(r.name)).append(" (password)");
            }
            h.append(" ").append(r.members.size()).append(" members<br/>");
        }
        h.append("<form action=\"moapp:mochatroom:ShowRooms\" method=\"post\">New room: <input type=\"text\" name=\"name\" value=\"\">")
                .append("Password: <input type=\"password\" name=\"password\" value=\"\">")
                .append("<input type=\"submit\" value=\"Open\"></form>");
        return h.toString();
    }
}
