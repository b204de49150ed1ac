/*
 * Stand-in for the server's community service (component service 14, the client's EnvelopeCodec) and its
 * pages (moapp:mochat:ShowFriends, the friend list with mochat:StartChat links; mochat:ViewFriendHomepage).
 * The community is the stand-in's users: a user's ID is its place in the user table (from 1), its friends
 * are all the other users, its photo is drawn from its name. A session's first community request (the
 * client asks for its own photo after login) tells the other users online that it is online (35). Text,
 * pictures and typing (request 1) go to the friend's session, after a description of the sender (code 3)
 * the first time that session hears from it. Friend description: TAB-separated ID, USERNAME, NAME, ONLINE.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommunityService implements Server.Service, Pages {
    public static final int TYPE = 14;
    private final Server server;

    public CommunityService(Server server) {
        this.server = server;
        server.pages.put("mochat:", this);
    }

    /** A PNG of size x size pixels in one colour. */
    static byte[] png(int rgb, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    private int idOf(String user) {
        return server.users.names().indexOf(user) + 1;
    }

    private String nameOf(int id) {
        List<String> names = server.users.names();
        return id > 0 && id <= names.size() ? names.get(id - 1) : null;
    }

    String describe(String user) {
        return "ID=" + idOf(user) + "\tUSERNAME=" + user + "\tNAME=" + Character.toUpperCase(user.charAt(0)) + user.substring(1)
                + "\tONLINE=" + (server.session(user) != null ? 1 : 0);
    }

    private static void send(Session s, int type, String sid, ImService.Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(type);
        o.writeByte(0);
        body.write(o);
        s.reply(TYPE, sid == null ? "" : sid, b.toByteArray());
    }

    private static void writeShortBytes(DataOutputStream o, byte[] data) throws IOException {
        o.writeShort(data.length);
        o.write(data);
    }

    /** The users a session has been told about (code 3), and its own name once it was announced. */
    @SuppressWarnings("unchecked")
    private static Set<String> known(Session s) {
        return (Set<String>) s.attributes.computeIfAbsent("community.known", k -> new HashSet<String>());
    }

    public synchronized void handle(Session s, String sid, DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        in.readUnsignedByte();
        // a session's own name in its set: it was announced
        if (known(s).add(s.user)) {
            byte[] me = describe(s.user).getBytes(StandardCharsets.UTF_8);
            for (String other : server.users.names()) {
                Session o = server.session(other);
                if (o != null && o != s) {
                    send(o, 35, null, out -> writeShortBytes(out, me));
                }
            }
        }
        if (type == 28) {
            int id = in.readInt();
            int size = in.readUnsignedShort();
            String user = id == 0 ? s.user : nameOf(id);
            byte[] photo = user == null ? new byte[0] : png(0x404040 | user.hashCode() & 0xbfbfbf, size);
            send(s, 28, sid, o -> {
                o.writeInt(id);
                o.writeInt(photo.length);
                o.write(photo);
            });
        } else if (type == 1) {
            in.readInt();
            int friend = in.readInt();
            int kind = in.readUnsignedByte();
            byte[] data = WebService.bytes(in, in.readUnsignedShort());
            String user = nameOf(friend);
            Session to = user == null ? null : server.session(user);
            if (to == null || to == s) {
                return;
            }
            int me = idOf(s.user);
            if (known(to).add(s.user)) {
                byte[] description = describe(s.user).getBytes(StandardCharsets.UTF_8);
                send(to, 1, null, o -> {
                    o.writeInt(me);
                    o.writeInt(friend);
                    o.writeByte(3);
                    writeShortBytes(o, description);
                });
            }
            send(to, 1, null, o -> {
                o.writeInt(me);
                o.writeInt(friend);
                o.writeByte(kind);
                writeShortBytes(o, data);
            });
        } else {
            System.out.println("stand-in: community request " + type + " not handled");
        }
    }

    /** The friend list and a friend's page ("moapp:" stripped by the web service). */
    public String page(Session s, String url, Map<String, String> params) {
        StringBuilder h = new StringBuilder();
        if (url.startsWith("mochat:ShowFriends")) {
            h.append("<title>Friends</title>");
            for (String user : server.users.names()) {
                if (!user.equals(s.user) && !server.users.isBanned(user)) {
                    h.append("<a href=\"mochat:StartChat?").append(HttpSite.escape(describe(user))).append("\">")
                            .append(HttpSite.escape(user)).append("</a> ").append(server.session(user) != null ? "online" : "offline").append("<br/>");
                }
            }
        } else if (url.startsWith("mochat:ViewFriendHomepage")) {
            String user = nameOf(Integer.parseInt(params.getOrDefault("userId", "0")));
            if (user == null) {
                return null;
            }
            h.append("<title>").append(HttpSite.escape(user)).append("</title><h1>").append(HttpSite.escape(user)).append("</h1><p>User number ")
                    .append(idOf(user)).append(", ").append(server.session(user) != null ? "online" : "offline").append(".</p>");
        } else {
            return null;
        }
        return h.toString();
    }
}
