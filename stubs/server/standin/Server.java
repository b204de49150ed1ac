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
    /** Component services keyed by packet type (int0). */
    public final Map<Integer, Service> services = new HashMap<>();
    /** The stand-in's own page sources keyed by URL prefix (e.g. "moim:"), asked by the web service. */
    public final Map<String, Pages> pages = new java.util.LinkedHashMap<>();
    /** Logged-in sessions keyed by user name. */
    public final Map<String, Session> sessions = new HashMap<>();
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
    }

    public Session session(String user) {
        synchronized (sessions) {
            return sessions.get(Users.key(user));
        }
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
