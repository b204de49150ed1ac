/*
 * Stand-in for the server's web service (packet type BSI, 0x1d): the page transcoder that answered the
 * browser's requests (shared/map/web.md section 5). Pages come from the stand-in's page sources (the
 * `pages` map, prefix -> Pages; "moapp:<module>:..." goes to the "<module>:" source) and from http:// pages
 * on localhost (its own HTTP port serves stubs/server/pages at /pages/); all are HTML turned into page
 * documents by PageDocument. Images, media, the search engines, script requests, file chunks and push
 * answer from those pages, the stored files and the session.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebService implements Server.Service, Pages {
    public static final int TYPE = 0x1d;
    private final Server server;
    /** Search engines (request 7): name, URL prefix; they search the plain pages. */
    static final String[][] ENGINES = {{"Pages", "moweb:Search?q="}, {"Titles", ":ISO-8859-1:moweb:Search?in=title&q="}};
    /** Push ports each user's pages named (header tag 21), until the client says none listens (request 50). */
    final Map<String, java.util.Set<String>> pushPorts = new java.util.concurrent.ConcurrentHashMap<>();
    /** The image quality (50/85/95) of each user's last request that carries one. */
    public final Map<String, Integer> quality = new java.util.concurrent.ConcurrentHashMap<>();

    public WebService(Server server) {
        this.server = server;
        server.pages.put("mohomepage:", new PortalPages(server));
        server.pages.put("moweb:", this);
    }

    public void handle(Session s, String sid, DataInputStream in) throws IOException {
        int code = in.readUnsignedByte();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(code);
        switch (code) {
            case 1: {
                String url = str2(in);
                Map<Integer, byte[]> tags = tags(in);
                quality.put(s.user, tags.getOrDefault(3, new byte[] {85})[0] & 0xff);
                Map<String, String> params = new LinkedHashMap<>();
                if (tags.containsKey(1)) {
                    params.put("referer", new String(tags.get(1), StandardCharsets.UTF_8));
                }
                if (tags.containsKey(11) && tags.get(11).length > 0) {
                    params.put("state", new String(tags.get(11), StandardCharsets.UTF_8));
                }
                o.write(document(s, url, "GET", params));
                break;
            }
            case 2: {
                String url = str2(in);
                String verb = new String(bytes(in, in.readUnsignedByte()), StandardCharsets.UTF_8);
                Map<Integer, byte[]> tags = tags(in);
                quality.put(s.user, tags.getOrDefault(81, new byte[] {85})[0] & 0xff);
                Map<String, String> params = new LinkedHashMap<>();
                params.put("referer", new String(tags.getOrDefault(4, new byte[0]), StandardCharsets.UTF_8));
                while (in.available() > 0) {
                    String name = str2(in);
                    // a posted body (mobinary:<mime>) or a picture or phone file (mosnapshot:<name>): bytes as ISO-8859-1
                    if (name.startsWith("mobinary:") || name.startsWith("mosnapshot:")) {
                        params.put("mobinary", new String(bytes(in, in.readInt()), StandardCharsets.ISO_8859_1));
                        params.put("mobinary.type", name.startsWith("mobinary:") ? name.substring("mobinary:".length()) : name);
                        continue;
                    }
                    params.put(name, str2(in));
                }
                // a GET form's fields go into its URL, which is then the answer page's address (refresh, history)
                if (verb.equals("GET") && !params.containsKey("mobinary") && !query(params).isEmpty()) {
                    url += (url.indexOf('?') < 0 ? "?" : "&") + query(params);
                    params.keySet().retainAll(java.util.Collections.singleton("referer"));
                }
                o.write(document(s, url, verb, params));
                break;
            }
            case 3:
                // cancel: every answer is sent at once, nothing is left to cancel
                return;
            case 5: {
                in.readUnsignedShort();
                quality.put(s.user, in.readUnsignedByte());
                String page = str2(in);
                String image = str2(in);
                str2(o, page);
                str2(o, image);
                byte[] data = (byte[]) content(s, image)[1];
                o.writeInt(data == null ? 0 : data.length);
                o.write(data == null ? new byte[0] : data);
                break;
            }
            case 7: {
                o.writeInt(Math.min(Math.max(in.readInt(), 0), ENGINES.length - 1));
                o.writeByte(ENGINES.length);
                for (int i = 0; i < ENGINES.length; i++) {
                    o.writeByte(1);
                    o.writeByte(i);
                    str2(o, ENGINES[i][1]);
                    byte[] name = ENGINES[i][0].getBytes(StandardCharsets.UTF_8);
                    o.writeByte(name.length);
                    o.write(name);
                    o.writeInt(0);
                }
                break;
            }
            case 9: {
                int maxWidth = in.readUnsignedShort();
                quality.put(s.user, in.readUnsignedByte());
                String page = str2(in);
                in.readUnsignedByte();
                String[] urls = new String[in.readUnsignedShort()];
                for (int i = 0; i < urls.length; i++) {
                    urls[i] = str2(in);
                }
                str2(o, page);
                ByteArrayOutputStream images = new ByteArrayOutputStream();
                DataOutputStream io = new DataOutputStream(images);
                int count = 0;
                for (String url : urls) {
                    byte[] data = (byte[]) content(s, url)[1];
                    java.awt.image.BufferedImage img = data == null ? null : javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
                    if (img == null) {
                        continue;
                    }
                    if (img.getWidth() > maxWidth) {
                        data = scaled(img, maxWidth);
                        img = javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
                    }
                    str2(io, url);
                    io.writeInt(data.length + 4);
                    io.writeShort(img.getWidth());
                    io.writeShort(img.getHeight());
                    io.write(data);
                    count++;
                }
                o.writeShort(count);
                o.writeByte(0);
                images.writeTo(o);
                break;
            }
            case 10: {
                String page = str2(in);
                String file = str2(in);
                Object[] r = content(s, file);
                str2(o, page);
                str2(o, file);
                byte[] mime = ((String) r[0]).getBytes(StandardCharsets.UTF_8);
                o.writeByte(mime.length);
                o.write(mime);
                byte[] data = (byte[]) r[1];
                o.writeInt(data == null ? 0 : data.length);
                o.write(data == null ? new byte[0] : data);
                break;
            }
            case 11: {
                String url = str2(in);
                Map<String, String> params = new LinkedHashMap<>();
                params.put("body", new String(bytes(in, in.readInt()), StandardCharsets.UTF_8));
                String text = html(s, url, "POST", params);
                str2(o, url);
                byte[] t = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
                o.writeInt(t.length);
                o.write(t);
                break;
            }
            case 12: {
                String url = str2(in);
                bytes(in, in.readUnsignedByte());
                String name = str2(in);
                int size = in.readInt();
                int offset = in.readInt();
                byte[] chunk = bytes(in, in.readInt());
                File f = stored(s, name);
                f.getParentFile().mkdirs();
                try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "rw")) {
                    if (offset == 0) {
                        raf.setLength(0);
                    }
                    raf.seek(offset);
                    raf.write(chunk);
                }
                o.writeByte(offset + chunk.length > size ? 1 : 0);
                break;
            }
            case 14: {
                String url = str2(in);
                int offset = in.readInt();
                int length = in.readInt();
                byte[] data = (byte[]) content(s, url)[1];
                o.writeByte(0);
                o.writeInt(data == null ? 1 : 0);
                o.writeInt(data == null ? 0 : data.length);
                byte[] part = data == null ? new byte[0] : java.util.Arrays.copyOfRange(data, Math.min(offset, data.length), Math.min(offset + length, data.length));
                o.writeInt(part.length);
                o.write(part);
                break;
            }
            case 50: {
                String port = new String(bytes(in, in.readUnsignedByte()), StandardCharsets.UTF_8);
                pushPorts.getOrDefault(s.user, new java.util.HashSet<>()).remove(port);
                return;
            }
            default:
                System.out.println("stand-in: web request " + code + " not handled");
                return;
        }
        s.reply(TYPE, sid, b.toByteArray());
    }

    /** Pushes (record 50) to a user whose pages named the port: an alert row opening url, or a message box on the page; false if none listens. */
    public boolean push(String user, String port, String title, String url) throws IOException {
        Session s = server.session(user);
        if (s == null || !pushPorts.getOrDefault(s.user, new java.util.HashSet<>()).contains(port)) {
            return false;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(50);
        byte[] p = port.getBytes(StandardCharsets.UTF_8);
        o.writeByte(p.length);
        o.write(p);
        // run on the page when it shows the port: a message box with the title (OK ends the script)
        byte[] script = assemble("16 1 \"view.showMsgBox\"\n16 2 \"" + title.replace("\"", "'") + "\"\n16 3 \"OK\"\n15 1 6\n15 2 1\n43 1 1 2\n0\n");
        o.writeInt(script.length);
        o.write(script);
        str2(o, title);
        str2(o, url);
        o.writeByte(1);
        s.send(TYPE, 0, "push", b.toByteArray());
        return true;
    }

    /** A file uploaded in chunks (request 12), kept in the user's folder of the data dir. */
    File stored(Session s, String name) {
        return new File(new File(new File(server.dataDir, "web"), s.user), new File(name).getName());
    }

    /** {mime, bytes} of an image, media or file URL: local HTTP, a stored upload (moweb:File?name=) or a page source's. */
    Object[] content(Session s, String url) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            URI u;
            try {
                u = new URI(url);
            } catch (java.net.URISyntaxException e) {
                return new Object[] {"application/octet-stream", null}; // not a URL (e.g. a space in it): nothing to fetch
            }
            try {
                return new Object[] {mime(u.getPath()), fetch(url, "GET", null)};
            } catch (IOException e) {
                return new Object[] {mime(u.getPath()), null}; // a host that can't be reached or had: a failed fetch, as a 404
            }
        }
        Pages source = source(url);
        Object[] r = source == null ? null : source.resource(s, url.startsWith("moapp:") ? url.substring("moapp:".length()) : url);
        return r == null ? new Object[] {"application/octet-stream", null} : r;
    }

    static String mime(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "wav": return "audio/x-wav";
            case "amr": return "audio/amr";
            case "mid": return "audio/midi";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    static byte[] scaled(java.awt.image.BufferedImage img, int width) throws IOException {
        int height = Math.max(1, img.getHeight() * width / img.getWidth());
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(out, "png", b);
        return b.toByteArray();
    }

    /** The "moweb:" pages: hot links, search over the plain pages, forms stored and answered, push, echo, files. */
    public String page(Session s, String url, Map<String, String> params) throws IOException {
        String local = "http://127.0.0.1:" + server.httpPort + "/pages/";
        StringBuilder h = new StringBuilder();
        if (url.startsWith("moweb:GetHotLinks")) {
            // links the Web screen follows itself (moweb:), each answered with its page
            h.append("<title>Hot links</title><a href=\"moweb:Go?url=").append(local).append("index.html\">Stand-in pages</a><br/>")
                    .append("<a href=\"moweb:Go?url=").append(local).append("forms.html\">Forms</a><br/>");
        } else if (url.startsWith("moweb:Search")) {
            String q = params.getOrDefault("q", "").toLowerCase();
            h.append("<title>Search: ").append(HttpSite.escape(q)).append("</title><h1>Results for ").append(HttpSite.escape(q)).append("</h1>");
            File[] files = server.pagesDir.listFiles((d, n) -> n.endsWith(".html"));
            java.util.Arrays.sort(files);
            for (File f : files) {
                String html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                java.util.regex.Matcher t = java.util.regex.Pattern.compile("<title>(.*?)</title>").matcher(html);
                String title = t.find() ? t.group(1) : f.getName();
                String hay = "title".equals(params.get("in")) ? title : html.replaceAll("<[^>]*>", " ");
                if (!q.isEmpty() && hay.toLowerCase().contains(q)) {
                    h.append("<a href=\"").append(local).append(f.getName()).append("\">").append(title).append("</a><br/>");
                }
            }
        } else if (url.startsWith("moweb:Form")) {
            params.remove("referer");
            params.remove("state");
            File f = new File(new File(server.dataDir, "forms"), s.user + ".txt");
            f.getParentFile().mkdirs();
            if (!params.isEmpty()) {
                Files.write(f.toPath(), (params + "\n").getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE,
                        java.nio.file.StandardOpenOption.APPEND);
            }
            h.append("<title>Form received</title><h1>Received</h1>");
            for (Map.Entry<String, String> e : params.entrySet()) {
                h.append("<p>").append(HttpSite.escape(e.getKey())).append(" = ").append(HttpSite.escape(e.getValue())).append("</p>");
            }
            h.append("<p>Forms stored for ").append(s.user).append(": ").append(Files.readAllLines(f.toPath()).size()).append("</p>");
        } else if (url.startsWith("moweb:Push")) {
            String target = URI.create(params.getOrDefault("referer", local)).resolve(params.getOrDefault("url", "")).toString();
            String port = params.getOrDefault("port", "");
            // a push comes a moment after this page (which listens on the port too) is shown
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                    push(s.user, port, params.getOrDefault("title", "Push"), target);
                } catch (Exception e) {
                    System.out.println("stand-in: push: " + e);
                }
            }).start();
            h.append("<title>Push requested</title><meta name=\"push\" content=\"").append(HttpSite.escape(port)).append("\"/><p>A push to ")
                    .append(HttpSite.escape(port)).append(" comes in a moment.</p>");
        } else if (url.startsWith("moweb:Echo")) {
            return "echo " + params.getOrDefault("body", "") + " for " + s.user;
        } else {
            return null;
        }
        return "<html><body>" + h + "</body></html>";
    }

    public Object[] resource(Session s, String url) throws IOException {
        if (url.startsWith("moweb:File?name=")) {
            File f = stored(s, URLDecoder.decode(url.substring("moweb:File?name=".length()), "UTF-8"));
            return f.isFile() ? new Object[] {mime(f.getName()), Files.readAllBytes(f.toPath())} : null;
        }
        return null;
    }

    /** The page document of url: from the page source of its prefix, or fetched from localhost over HTTP. */
    byte[] document(Session s, String url, String verb, Map<String, String> params) throws IOException {
        if (url.startsWith("moweb:Go?url=")) { // a hot link: the page it names, under that page's address (no redirect page in the tab's history)
            url = URLDecoder.decode(url.substring("moweb:Go?url=".length()), "UTF-8");
        }
        String html;
        try {
            html = html(s, url, verb, params);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace(System.out);
            html = "<title>Error</title><p>" + HttpSite.escape(url) + ": " + HttpSite.escape(String.valueOf(e.getMessage())) + "</p>";
        }
        if (html == null) {
            html = "<title>Not found</title><p>No such page: " + HttpSite.escape(url) + "</p>";
        } else if (html.isEmpty()) {
            return new byte[0];
        }
        java.util.regex.Matcher push = java.util.regex.Pattern.compile("<meta name=\"push\" content=\"([^\"]+)\"").matcher(html);
        if (push.find()) {
            pushPorts.computeIfAbsent(s.user, u -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(push.group(1));
        }
        return PageDocument.build(url, html, src -> {
            try {
                byte[] text = (byte[]) content(s, src)[1];
                return text == null ? null : assemble(new String(text, StandardCharsets.UTF_8));
            } catch (IOException e) {
                return null;
            }
        });
    }

    String html(Session s, String url, String verb, Map<String, String> params) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            String body = verb.equals("POST") && !params.containsKey("mobinary") ? query(params) : null;
            byte[] page = fetch(url, verb, body == null || body.isEmpty() ? null : body);
            return page == null ? null : new String(page, StandardCharsets.UTF_8);
        }
        Pages source = source(url);
        if (source == null) {
            return null;
        }
        int q = url.indexOf('?');
        if (q > 0) {
            for (String pair : url.substring(q + 1).split("[&\t]")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return source.page(s, url.startsWith("moapp:") ? url.substring("moapp:".length()) : url, params);
    }

    /** Form fields URL-encoded (the web service's own params referer and state left out). */
    static String query(Map<String, String> params) throws IOException {
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("referer") && !e.getKey().equals("state")) {
                q.append(q.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        return q.toString();
    }

    /** The page source of a pseudo-URL: the longest prefix in the pages map ("moapp:" stripped first). */
    Pages source(String url) {
        String u = url.startsWith("moapp:") ? url.substring("moapp:".length()) : url;
        String best = null;
        for (String prefix : server.pages.keySet()) {
            if (u.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : server.pages.get(best);
    }

    /** GET or POST (form body) to a page on this machine; null when it is not found. */
    byte[] fetch(String url, String verb, String body) throws IOException {
        URL u = new URL(url);
        if (!u.getHost().equals("127.0.0.1") && !u.getHost().equals("localhost")) {
            throw new IOException("only pages on this machine can be had");
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod(verb.equals("POST") ? "POST" : "GET");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            return HttpSite.readAll(in);
        }
    }

    /**
     * A page script (ScriptRunner's blob) from its text form: one instruction a line, "opcode arg...", with
     * "quoted" strings standing for the index of a constant; "#" starts a comment. 16 int and 16 string vars.
     */
    public static byte[] assemble(String source) throws IOException {
        java.util.List<String> consts = new java.util.ArrayList<>();
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        int count = 0;
        java.util.regex.Pattern token = java.util.regex.Pattern.compile("\"([^\"]*)\"|(-?[0-9]+)");
        for (String line : source.split("\n")) {
            line = line.replaceAll("^\\s*#.*|\\s+#[^\"]*$", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            java.util.List<Integer> args = new java.util.ArrayList<>();
            java.util.regex.Matcher m = token.matcher(line);
            while (m.find()) {
                if (m.group(1) != null) {
                    if (!consts.contains(m.group(1))) {
                        consts.add(m.group(1));
                    }
                    args.add(consts.indexOf(m.group(1)));
                } else {
                    args.add(Integer.parseInt(m.group(2)));
                }
            }
            code.write(args.get(0));
            code.write(args.size() - 1);
            for (int a : args.subList(1, args.size())) {
                varint(code, a);
            }
            count++;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(1);
        o.writeShort(16);
        o.writeShort(16);
        o.writeShort(consts.size());
        for (String c : consts) {
            byte[] t = c.getBytes(StandardCharsets.UTF_8);
            varint(o, t.length);
            o.write(t);
        }
        o.writeInt(count);
        code.writeTo(o);
        return b.toByteArray();
    }

    /** 7-bit groups, most significant first, high bit = more; a negative v is written as v - 1 (ScriptRunner). */
    public static void varint(OutputStream o, int v) throws IOException {
        long u = v < 0 ? (v - 1) & 0xffffffffL : v;
        int groups = 1;
        while (u >> (7 * groups) != 0) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            o.write((int) ((u >> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
        }
    }

    static Map<Integer, byte[]> tags(DataInputStream in) throws IOException {
        Map<Integer, byte[]> m = new LinkedHashMap<>();
        int n = in.readUnsignedByte();
        for (int i = 0; i < n; i++) {
            int tag = in.readUnsignedByte();
            m.put(tag, bytes(in, in.readUnsignedShort()));
        }
        return m;
    }

    static byte[] bytes(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    static String str2(DataInputStream in) throws IOException {
        return new String(bytes(in, in.readUnsignedShort()), StandardCharsets.UTF_8);
    }

    static void str2(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        o.writeShort(b.length);
        o.write(b);
    }
}
