/* Stand-in server: one client connection, in the client's framing ([u32 len][packet]). */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class Session implements Runnable {
    final Server server;
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
    /** User key (lower case, no domain) once logged in. */
    public String user;
    /** Keep-alive packets received on this connection. */
    public volatile int keepAlives;
    /** Free slots for services that keep per-connection state. */
    public final java.util.Map<String, Object> attributes = new java.util.HashMap<>();

    /** The login cookie (also the mrgkie header of the client's HTTP web requests, see HttpSite.bsu). */
    public String cookie;

    /** Of a session for one HTTP request: the request's sid, whose reply is the HTTP answer (one frame). */
    private String httpSid;

    /**
     * A session for one HTTP request of the client (HttpSite.bsu): its reply is written to buffer; what else its
     * service sends (another service's records, later pushes) goes to the user's socket session.
     */
    Session(Server server, String user, String sid, java.io.OutputStream buffer) {
        this.server = server;
        this.socket = null;
        this.in = null;
        this.out = new DataOutputStream(buffer);
        this.user = user;
        this.httpSid = sid;
    }

    Session(Server server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    public void run() {
        try {
            while (true) {
                int len = in.readInt();
                byte[] frame = new byte[len];
                in.readFully(frame);
                packet(new DataInputStream(new ByteArrayInputStream(frame)));
            }
        } catch (EOFException e) {
            // client closed
        } catch (IOException e) {
            if (!socket.isClosed()) {
                System.out.println("stand-in: session " + user + ": " + e);
            }
        } finally {
            close();
            if (user != null) {
                server.loggedOut(this);
            }
        }
    }

    private void packet(DataInputStream p) throws IOException {
        int type = p.readInt();
        int value = p.readInt();
        p.readInt();
        if (type == 0) {
            system(value, p);
            return;
        }
        byte[] sidBytes = new byte[p.readUnsignedByte()];
        p.readFully(sidBytes);
        String sid = new String(sidBytes, StandardCharsets.UTF_8);
        Server.Service service = server.services.get(type);
        if (user == null) {
            return;
        }
        if (service == null) {
            System.out.println("stand-in: no service for type " + type);
            return;
        }
        service.handle(this, sid, p);
    }

    private void system(int kind, DataInputStream p) throws IOException {
        switch (kind) {
            case 3:
                login(p);
                break;
            case 1:
                if (p.available() > 0 && p.readByte() == 'P') {
                    keepAlives++;
                    send(0, 1, null, new byte[] {'P'});
                }
                break;
            case 29: {
                byte[] list = server.serverList().getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(b);
                o.writeShort(list.length);
                o.write(list);
                send(0, 29, null, b.toByteArray());
                break;
            }
            case 5:
                if (user != null) {
                    server.loggedOut(this);
                }
                close();
                break;
            default:
                System.out.println("stand-in: unknown system packet " + kind);
        }
    }

    /** LOGIN: [16 password][i32 mode][4 zero bytes][user name, zero padded] in 128 bytes. */
    private void login(DataInputStream p) throws IOException {
        byte[] block = new byte[128];
        p.readFully(block);
        int mode = ((block[16] & 0xff) << 24) | ((block[17] & 0xff) << 16) | ((block[18] & 0xff) << 8) | (block[19] & 0xff);
        String password = zeroTerminated(block, 0, 16);
        String name = zeroTerminated(block, 24, 104);
        // result: 0 ok, 1 wrong user or password, 2 maintenance, 3 too many clients, 4 banned
        int result;
        if (server.maintenance) {
            result = 2;
        } else if (mode == 1) {
            result = server.users.checkDigest(name, java.util.Arrays.copyOf(block, 16)) ? 0 : 1;
        } else {
            result = server.users.check(name, password) ? 0 : 1;
        }
        if (result == 0 && server.users.isBanned(name)) {
            result = 4;
        } else if (result == 0 && server.session(name) == null && server.sessions.size() >= server.maxClients) {
            result = 3;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(result);
        o.writeInt(server.users.isPaid(name) ? 0 : 1); // mode: 1 an unpaid (restricted) account, 0 a paid one
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(0);
        byte[] cookie = new byte[16];
        new SecureRandom().nextBytes(cookie);
        StringBuilder hex = new StringBuilder();
        for (byte c : cookie) {
            hex.append(String.format("%02x", c & 0xff));
        }
        o.write(hex.toString().getBytes(StandardCharsets.US_ASCII));
        if (result == 0) {
            this.cookie = hex.toString();
            user = Users.key(name);
            server.loggedIn(this);
        }
        send(0, 3, null, b.toByteArray());
    }

    private static String zeroTerminated(byte[] b, int off, int max) {
        int end = off;
        while (end < off + max && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }

    /** KICK: kind 1 another login, 2 maintenance, other: drop the link. */
    public void kick(int kind) {
        try {
            send(0, 5, null, new byte[] {0, 0, 0, (byte) kind});
        } catch (IOException e) {
            // already gone
        }
        if (kind == 1) {
            user = null;
        }
    }

    /** Sends one frame: [u32 len][i32 type][i32 value][i32 0]([u8 n][sid])[body]. */
    public synchronized void send(int type, int value, String sid, byte[] body) throws IOException {
        if (socket == null && (httpSid == null || !httpSid.equals(sid))) {
            Session linked = server.session(user);
            if (linked != null) {
                linked.send(type, value, sid, body);
            }
            return;
        }
        httpSid = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(type);
        o.writeInt(value);
        o.writeInt(0);
        if (type != 0) {
            byte[] s = (sid == null ? "" : sid).getBytes(StandardCharsets.UTF_8);
            o.writeByte(s.length);
            o.write(s);
        }
        o.write(body);
        byte[] frame = b.toByteArray();
        out.writeInt(frame.length);
        out.write(frame);
        out.flush();
    }

    /** A component reply to a request: echoes its sid. */
    public void reply(int type, String sid, byte[] body) throws IOException {
        send(type, 0, sid, body);
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // closed
        }
    }
}
