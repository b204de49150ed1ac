/*
 * Stand-in server: its HTTP port. /register5 creates a user (the client's RegisterTask), /resetpwd gives a
 * user a new password, /pages/* serves the plain local HTML pages the web service turns into page documents,
 * /admin/* lets a tester send the sysinfo message box and kicks.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class HttpSite {
    private final Server server;
    private final HttpServer http;

    HttpSite(Server server, InetAddress address) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(address, server.httpPort), 20);
        http.createContext("/register5", this::register);
        http.createContext("/resetpwd", this::resetPassword);
        http.createContext("/pages/", this::page);
        http.createContext("/admin/", this::admin);
        http.createContext("/bsu", this::bsu);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool()); // a BSU request may fetch a page of this site
        http.start();
    }

    void stop() {
        http.stop(0);
    }

    /** POST a=gen&l=..&p=..&d=..: replies r=0, e=user, p=password; r=1 for another request, r=2 in maintenance. */
    private void register(HttpExchange x) throws IOException {
        Map<String, String> form = form(x);
        if (!"gen".equals(form.get("a")) || server.maintenance) {
            text(x, 200, server.maintenance ? "r=2\n" : "r=1\n");
            return;
        }
        String[] user = server.users.create();
        text(x, 200, "r=0\ne=" + user[0] + "\np=" + user[1] + "\n");
    }

    /**
     * BSU: the client's web requests by HTTP POST, the route its pages take before login (WebScreen.sendRequest;
     * with BSU set also after it, with the login cookie in mrgkie). One packet in, its reply frame out.
     */
    private void bsu(HttpExchange x) throws IOException {
        java.io.DataInputStream p = new java.io.DataInputStream(new java.io.ByteArrayInputStream(readAll(x.getRequestBody())));
        int type = p.readInt();
        p.readInt();
        p.readInt();
        byte[] sid = new byte[p.readUnsignedByte()];
        p.readFully(sid);
        String cookie = x.getRequestHeaders().getFirst("mrgkie");
        String user = "";
        synchronized (server.sessions) {
            for (Session s : server.sessions.values()) {
                user = cookie != null && cookie.equals(s.cookie) ? s.user : user;
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        Server.Service service = server.services.get(type);
        if (service != null) {
            String id = new String(sid, StandardCharsets.UTF_8);
            service.handle(new Session(server, user, id, reply), id, p);
        }
        send(x, 200, "application/octet-stream", reply.toByteArray());
    }

    /** The page opened by ResetPwdUrl: a form for the user name, then the new password. */
    private void resetPassword(HttpExchange x) throws IOException {
        Map<String, String> form = form(x);
        String name = form.get("username");
        String body;
        if (name == null || name.isEmpty()) {
            body = "<h1>Retrieve password</h1><form action=\"/resetpwd\" method=\"post\">"
                    + "User name: <input type=\"text\" name=\"username\"/>"
                    + "<input type=\"submit\" value=\"Get a new password\"/></form>";
        } else if (!server.users.exists(name)) {
            body = "<h1>Retrieve password</h1><p>No such user: " + escape(name) + "</p>";
        } else {
            String password = server.users.resetPassword(name);
            body = "<h1>Retrieve password</h1><p>The new password of " + escape(Users.key(name)) + " is " + password + "</p>";
        }
        html(x, "<html><head><title>Retrieve password</title></head><body>" + body + "</body></html>");
    }

    private void page(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring("/pages/".length());
        File f = new File(server.pagesDir, path).getCanonicalFile();
        if (!f.getPath().startsWith(server.pagesDir.getCanonicalPath()) || !f.isFile()) {
            text(x, 404, "not found");
            return;
        }
        send(x, 200, path.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    /**
     * For tries and tests: /admin/sysinfo?user=&title=&text=, /admin/kick?user=&kind=, /admin/drop?user= (closes
     * the link), /admin/maintenance?on=1|0, /admin/notify?user=&row=&title=&text=[&alert=1] (a home event) and
     * /admin/notify?user=&row=&remove=1.
     */
    private void admin(HttpExchange x) throws IOException {
        Map<String, String> q = form(x);
        String what = x.getRequestURI().getPath().substring("/admin/".length());
        boolean done = false;
        if (what.equals("sysinfo")) {
            done = server.sysinfo(q.get("user"), q.get("title"), q.get("text"));
        } else if (what.equals("kick")) {
            Session s = server.session(q.get("user"));
            if (s != null) {
                s.kick(Integer.parseInt(q.get("kind")));
                done = true;
            }
        } else if (what.equals("drop")) {
            Session s = server.session(q.get("user"));
            if (s != null) {
                s.close();
                done = true;
            }
        } else if (what.equals("maintenance")) {
            server.setMaintenance("1".equals(q.get("on")));
            done = true;
        } else if (what.equals("notify")) {
            int row = Integer.parseInt(q.get("row"));
            done = "1".equals(q.get("remove")) ? server.removeEvent(q.get("user"), row)
                    : server.addEvent(q.get("user"), row, q.get("title"), q.get("text"), "1".equals(q.get("alert")));
        }
        text(x, done ? 200 : 404, done ? "ok\n" : "no such session\n");
    }

    static Map<String, String> form(HttpExchange x) throws IOException {
        String s = x.getRequestURI().getRawQuery();
        if ("POST".equals(x.getRequestMethod())) {
            String body = new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8);
            s = s == null ? body : s + "&" + body;
        }
        return decodeForm(s);
    }

    static Map<String, String> decodeForm(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void text(HttpExchange x, int code, String s) throws IOException {
        send(x, code, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange x, String s) throws IOException {
        send(x, 200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }
}
