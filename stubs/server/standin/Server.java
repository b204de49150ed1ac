/*
 * Stand-in for MORANGE's own messaging server, which can't be had. Plain Java, run from the README.
 * It speaks the client's socket wire format (shared/map/core.md section 5): framing, login, keep-alive,
 * client info answered with its own server list, logout, kicks and the sysinfo message box; and, on its
 * HTTP port, registration (/register5) and a few plain pages. Every answer comes from its own state.
 *
 * Usage: java standin.Server [socketPort] [httpPort] [dataDir]   (defaults 4018 4080 ./standin-data)
 * -Dstandin.home names the folder of its shipped users.txt and pages/ (default stubs/server).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class Server {
    public final int port;
    public final int httpPort;
    public final Users users;
    public final File dataDir;
    /** The stand-in's own content: users.txt and the plain pages (stubs/server/pages). */
    public final File pagesDir;
    /** Component services keyed by packet type (its first int). */
    public final Map<Integer, Service> services = new HashMap<>();
    /** The stand-in's own page sources keyed by URL prefix (e.g. "moim:"), asked by the web service. */
    public final Map<String, Pages> pages = new java.util.LinkedHashMap<>();
    /** Logged-in sessions keyed by user name. */
    public final Map<String, Session> sessions = new HashMap<>();
    /** Maintenance: logins are answered with result 2; turning it on kicks every session (kind 2). */
    public volatile boolean maintenance;
    /** Logins beyond this many sessions are answered with result 3 (too many clients). */
    public volatile int maxClients = 1000;
    /** Each user's home events (row index -> title, text), pushed to the home screen (NotifierEnvelope). */
    private final Map<String, Map<Integer, String[]>> events = new HashMap<>();
    private ServerSocket listener;
    private HttpSite http;

    /** A component service: one packet type of the client's socket protocol. */
    public interface Service {
        void handle(Session session, String sid, DataInputStream body) throws IOException;
    }

    public Server(int port, int httpPort, File dataDir) throws IOException {
        this.port = port;
        this.httpPort = httpPort;
        this.dataDir = dataDir;
        dataDir.mkdirs();
        File home = new File(System.getProperty("standin.home", "stubs/server"));
        this.pagesDir = new File(home, "pages");
        this.users = new Users(new File(home, "users.txt"), new File(dataDir, "users.txt"));
        services.put(0x1d, new WebService(this));
        services.put(MailService.TYPE, new MailService(this));
        services.put(FileService.TYPE, new FileService(this));
        services.put(ImService.TYPE, new ImService(this));
        services.put(RoomService.TYPE, new RoomService(this));
        services.put(CommunityService.TYPE, new CommunityService(this));
        services.put(StatsService.TYPE, new StatsService());
        pages.put("mocontacts:", new ContactStore(this));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4018;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 4080;
        File data = new File(args.length > 2 ? args[2] : "standin-data");
        Server server = new Server(port, httpPort, data);
        server.start();
        System.out.println("stand-in server: socket " + server.port + ", http " + server.httpPort + ", data " + data);
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        listener = new ServerSocket(port, 50, loopback);
        http = new HttpSite(this, loopback);
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket s = listener.accept();
                    new Thread(new Session(this, s), "session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        listener.close();
        http.stop();
        synchronized (sessions) {
            for (Session s : sessions.values()) {
                s.close();
            }
        }
    }

    /** The list sent in reply to client info: "internetUrl;wapUrl;apiUrl". */
    String serverList() {
        String web = "http://127.0.0.1:" + httpPort;
        return "socket://127.0.0.1:" + port + ";" + web + ";" + web;
    }

    /** Records a login; the older session of the same user is kicked (kind 1). */
    void loggedIn(Session s) {
        Session old;
        synchronized (sessions) {
            old = sessions.put(s.user, s);
        }
        if (old != null && old != s) {
            old.kick(1);
        }
    }

    void loggedOut(Session s) {
        synchronized (sessions) {
            if (sessions.get(s.user) == s) {
                sessions.remove(s.user);
            }
        }
        ((ImService) services.get(ImService.TYPE)).loggedOut(s);
    }

    public Session session(String user) {
        synchronized (sessions) {
            return sessions.get(Users.key(user));
        }
    }

    public void setMaintenance(boolean on) {
        maintenance = on;
        java.util.List<Session> all;
        synchronized (sessions) {
            all = new java.util.ArrayList<>(sessions.values());
        }
        for (int i = 0; on && i < all.size(); i++) {
            all.get(i).kick(2);
        }
    }

    /**
     * A home event of a user: kept, and pushed to the user's home screen as a NotifierEnvelope (type 0x1e)
     * row, action 103 (add or replace the row with this index) or 101 (add and alert). False if not online.
     */
    public boolean addEvent(String user, int row, String title, String text, boolean alert) throws IOException {
        synchronized (events) {
            events.computeIfAbsent(Users.key(user), k -> new java.util.LinkedHashMap<>()).put(row, new String[] {title, text});
        }
        Session s = session(user);
        if (s == null) {
            return false;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(alert ? 101 : 103);
        o.writeByte(0); // not gzipped
        o.writeShort(1);
        o.writeByte(103); // a list row as a page widget: [u8 n] n x [u8 tag][u16 len][bytes]
        o.writeByte(4);
        field(o, 23, java.nio.ByteBuffer.allocate(4).putInt(row).array()); // row index
        field(o, 24, new byte[] {0, 0, 0, 1}); // tag: placed before the home page's event anchor row
        field(o, 21, title.getBytes("UTF-8"));
        field(o, 3, text.getBytes("UTF-8"));
        s.send(0x1e, 0, "", b.toByteArray());
        return true;
    }

    /** A user's home events (row index -> title, text), listed by the home portal (PortalPages). */
    Map<Integer, String[]> events(String user) {
        synchronized (events) {
            return new java.util.LinkedHashMap<>(events.getOrDefault(Users.key(user), java.util.Collections.emptyMap()));
        }
    }

    private static void field(DataOutputStream o, int tag, byte[] value) throws IOException {
        o.writeByte(tag);
        o.writeShort(value.length);
        o.write(value);
    }

    /** Removes a user's home event (NotifierEnvelope action 102). False if there is no such event or the user is offline. */
    public boolean removeEvent(String user, int row) throws IOException {
        synchronized (events) {
            Map<Integer, String[]> mine = events.get(Users.key(user));
            if (mine == null || mine.remove(row) == null) {
                return false;
            }
        }
        Session s = session(user);
        if (s == null) {
            return false;
        }
        s.send(0x1e, 0, "", new byte[] {102, 0, 1, (byte) (row >> 24), (byte) (row >> 16), (byte) (row >> 8), (byte) row});
        return true;
    }

    /** Server message box (sysinfo 0x12, kind 5) to a logged-in user. */
    public boolean sysinfo(String user, String title, String text) throws IOException {
        Session s = session(user);
        if (s == null) {
            return false;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(5);
        byte[] t = title.getBytes("UTF-8");
        o.writeByte(t.length);
        o.write(t);
        byte[] x = text.getBytes("UTF-8");
        o.writeInt(x.length);
        o.write(x);
        s.send(0x12, 0, "sys", b.toByteArray());
        return true;
    }
}
