/*
 * Stand-in server: turns plain HTML (the subset Pages names) into the client's page document, the job the
 * real server's page transcoder did. Document: [u8 gzip flag 0][header: u8 n, n x (u8 tag, s2 value)], then
 * widgets [u8 type][u8 n][n x (u8 tag, s2 value)] (BrowserPage.parseDocument, Widget.readWidget).
 * Beyond the subset: <row tag= index= title= href= value=>text</row> is a list row (103; value: its right side text), <frameset> a tab strip (106)
 * whose <frame src= title=> are frames (107), <script src=> a page script (109, the blob read by the source),
 * <meta name=push content=port> the page's push port, <meta name=state content=x> its state (header 20),
 * <meta name=flags content=n> the page's flags (header 5: 1 redirect to the <base href>, 4 scroll bar...), <input type=date|time|datetime
 * value=ms> a date/time field (102).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageDocument {
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z0-9]+)((?:\\s+[^>]*?)?)\\s*(/?)>|<!--.*?-->", Pattern.DOTALL);
    /** Link commands (PageController.processCommands) stay as written: the client resolves their url= itself. */
    private static final Pattern COMMAND = Pattern.compile("^(\\.[a-zA-Z]+\\(\\)|(quickinput|snapshot|recordAudio|viewImage|playAudio|openUrl|uploadContacts|"
            + "downloadContacts|sendSMS|openOverlay|showMsgBox|sleep)\\?)");
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z_-]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");

    /** One widget or the header: its type and its tagged fields in order. */
    static class Item {
        final int type;
        final Map<Integer, byte[]> fields = new LinkedHashMap<>();

        Item(int type) {
            this.type = type;
        }

        Item put(int tag, String s) {
            if (s != null) {
                fields.put(tag, s.getBytes(StandardCharsets.UTF_8));
            }
            return this;
        }

        Item put(int tag, byte[] b) {
            fields.put(tag, b);
            return this;
        }

        Item putInt(int tag, int v) {
            return put(tag, new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
        }

        Item putShort(int tag, int v) {
            return put(tag, new byte[] {(byte) (v >> 8), (byte) v});
        }
    }

    private final String base;
    private final Function<String, byte[]> scripts;
    private final Item header = new Item(0);
    private final List<Item> items = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    private String link;
    private boolean bold;
    private String title;
    private int forms;
    private String group;
    private String formAction;
    private String formMethod;
    private Item select;
    private List<String[]> options;
    private Item textarea;
    private Item row;
    /** The key (tag 80) for the next item: an element's id or an anchor's name, the target of #links and scripts. */
    private String key;

    private PageDocument(String base, Function<String, byte[]> scripts) {
        this.base = base;
        this.scripts = scripts;
    }

    /** The page document of html loaded from url; scripts reads the blob a script src names (may be null). */
    public static byte[] build(String url, String html, Function<String, byte[]> scripts) throws IOException {
        PageDocument d = new PageDocument(url, scripts);
        d.parse(html);
        if (!d.header.fields.containsKey(4)) {
            d.header.put(4, url);
        }
        d.header.put(2, d.title == null ? url : d.title);
        return d.write();
    }

    /** Makes a link absolute against the page's URL (the client can't resolve against pseudo-URLs); "$:" links pass too. */
    String resolve(String href) {
        if (href == null || href.isEmpty() || href.startsWith("#") || href.matches("^[a-zA-Z_$]+:.*") || COMMAND.matcher(href).find()) {
            return href;
        }
        if (base.startsWith("http://") || base.startsWith("https://")) {
            return URI.create(base).resolve(href.replace(" ", "%20")).toString(); // spaces escaped, as a browser does
        }
        return href;
    }

    private void parse(String html) {
        Matcher m = TAG.matcher(html);
        int at = 0;
        while (m.find()) {
            text(html.substring(at, m.start()));
            at = m.end();
            if (m.group(2) != null) {
                Map<String, String> a = new LinkedHashMap<>();
                Matcher am = ATTR.matcher(m.group(3));
                while (am.find()) {
                    String v = am.group(2) == null ? "" : am.group(2);
                    if (v.startsWith("\"") || v.startsWith("'")) {
                        v = v.substring(1, v.length() - 1);
                    }
                    a.put(am.group(1).toLowerCase(), entities(v));
                }
                String name = m.group(2).toLowerCase();
                if (a.containsKey("id") || name.equals("a") && a.containsKey("name")) {
                    flush();
                    key = a.containsKey("id") ? a.get("id") : a.get("name");
                }
                tag(name, !m.group(1).isEmpty(), a);
            }
        }
        text(html.substring(at));
        flush();
    }

    private void text(String s) {
        if (textarea != null) {
            textarea.put(3, entities(s).trim());
        } else if (title == null && header.fields.containsKey(-1)) {
            title = entities(s).trim();
        } else if (options != null) {
            if (!options.isEmpty() && options.get(options.size() - 1)[1].isEmpty()) {
                options.get(options.size() - 1)[1] = entities(s).trim();
            }
        } else {
            text.append(s);
        }
    }

    private void tag(String name, boolean end, Map<String, String> a) {
        switch (name) {
            case "title":
                if (!end) {
                    header.fields.put(-1, null);
                } else {
                    header.fields.remove(-1);
                }
                break;
            case "h1": case "h2": case "h3": case "b": case "strong":
                flush();
                bold = !end;
                if (end && name.startsWith("h")) {
                    lineBreak();
                }
                break;
            case "p": case "div": case "li": case "tr":
                flush();
                lineBreak();
                break;
            case "br":
                flush();
                lineBreak();
                break;
            case "hr":
                flush();
                add(new Item(2).putInt(1, 0));
                break;
            case "a":
                flush();
                link = end ? null : resolve(a.get("href"));
                break;
            case "img":
                flush();
                img(a);
                break;
            case "form":
                flush();
                if (end) {
                    group = null;
                } else {
                    group = "form" + (++forms) + ":";
                    formAction = resolve(a.getOrDefault("action", base));
                    formMethod = a.getOrDefault("method", "GET").toUpperCase();
                }
                break;
            case "input":
                flush();
                input(a);
                break;
            case "select":
                flush();
                if (!end) {
                    select = field(7, a).put(2, a.get("title"));
                    options = new ArrayList<>();
                } else if (select != null) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.write(options.size() >> 8);
                    b.write(options.size());
                    int selected = 0;
                    for (String[] o : options) {
                        byte[] v = o[0].getBytes(StandardCharsets.UTF_8);
                        byte[] t = o[1].getBytes(StandardCharsets.UTF_8);
                        b.write(v.length);
                        b.write(v, 0, v.length);
                        b.write(t.length);
                        b.write(t, 0, t.length);
                        b.write(0);
                        b.write(0);
                        if (o[2] != null) {
                            selected = options.indexOf(o);
                        }
                    }
                    select.put(5, b.toByteArray()).putShort(4, selected);
                    add(select);
                    select = null;
                    options = null;
                }
                break;
            case "option":
                if (!end && options != null) {
                    options.add(new String[] {a.getOrDefault("value", ""), "", a.containsKey("selected") ? "" : null});
                }
                break;
            case "textarea":
                flush();
                if (!end) {
                    textarea = field(6, a).putShort(4, 1000).put(6, new byte[] {(byte) Integer.parseInt(a.getOrDefault("rows", "3"))});
                } else if (textarea != null) {
                    add(textarea);
                    textarea = null;
                }
                break;
            case "row":
                flush();
                if (!end) {
                    row = new Item(103).put(21, a.get("title")).put(86, resolve(a.get("href"))).put(6, a.get("value"));
                    if (a.containsKey("tag")) {
                        row.putInt(24, Integer.parseInt(a.get("tag")));
                    }
                    if (a.containsKey("index")) { // a home event's row index (Server.addEvent)
                        row.putInt(23, Integer.parseInt(a.get("index")));
                    }
                } else if (row != null) {
                    row.put(3, collapse(text.toString()).trim());
                    text.setLength(0);
                    add(row);
                    row = null;
                }
                break;
            case "frameset":
                flush();
                if (!end) {
                    add(new Item(106));
                }
                break;
            case "frame":
                add(new Item(107).put(1, a.get("title")).put(2, a.get("title")).put(86, resolve(a.get("src"))));
                break;
            case "script":
                byte[] blob = scripts == null || a.get("src") == null ? null : scripts.apply(resolve(a.get("src")));
                if (!end && blob != null) {
                    Item s = new Item(109);
                    for (int i = 0, tag = 1; i < blob.length && tag <= 20; i += 0xffff, tag++) {
                        s.put(tag, java.util.Arrays.copyOfRange(blob, i, Math.min(blob.length, i + 0xffff)));
                    }
                    add(s);
                }
                break;
            case "meta":
                if ("push".equals(a.get("name"))) {
                    header.put(21, a.get("content"));
                    header.put(22, resolve(a.get("icon")));
                } else if ("state".equals(a.get("name"))) {
                    header.put(20, a.get("content"));
                } else if ("flags".equals(a.get("name"))) {
                    header.putInt(5, Integer.parseInt(a.get("content")));
                }
                break;
            case "base": // the page's address (header 4); a redirecting page (flags 1) names there the page to load
                header.put(4, a.get("href"));
                break;
            default:
                break;
        }
    }

    /** A submit button's picture: its caption on a grey face. */
    private static byte[] button(String caption) {
        java.awt.Font font = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 12);
        java.awt.FontMetrics m = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(m.stringWidth(caption) + 16, m.getHeight() + 8,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0xdddddd));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(java.awt.Color.GRAY);
        g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(font);
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.drawString(caption, 8, 4 + m.getAscent());
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", b);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e); // in memory: not met
        }
        return b.toByteArray();
    }

    /** A form field: tag 1 its name, 87 its form's group (the submit button's title selects by it). */
    private Item field(int type, Map<String, String> a) {
        Item f = new Item(type).put(1, a.getOrDefault("name", ""));
        if (group != null) {
            f.put(87, group);
        }
        return f;
    }

    private void input(Map<String, String> a) {
        String type = a.getOrDefault("type", "text").toLowerCase();
        String value = a.getOrDefault("value", "");
        switch (type) {
            case "hidden":
                add(field(8, a).put(2, value));
                break;
            case "checkbox":
                add(field(4, a).put(2, a.getOrDefault("title", a.get("name"))).put(3, new byte[] {(byte) (a.containsKey("checked") ? 1 : 0)})
                        .put(4, a.getOrDefault("value", "on")));
                break;
            case "date": case "time": case "datetime":
                // a date/time field (102): format 1 date, 2 time, 3 both; value the time in ms
                add(field(102, a).put(2, a.get("title")).putInt(4, type.equals("date") ? 1 : type.equals("time") ? 2 : 3)
                        .put(5, java.nio.ByteBuffer.allocate(8).putLong(value.isEmpty() ? 0 : Long.parseLong(value)).array()));
                lineBreak();
                break;
            case "submit":
                // a submit button: an image item, its picture the button (7), carrying the action (86), the verb (10) and its
                // form's group (87)
                String caption = value.isEmpty() ? "Submit" : value;
                Item s = new Item(5).put(1, caption).put(7, button(caption)).put(86, formAction).put(10, formMethod);
                if (group != null) {
                    s.put(87, group);
                }
                if (a.containsKey("name")) {
                    s.put(8, a.get("name")).put(9, value);
                }
                add(s);
                lineBreak();
                break;
            default:
                Item t = field(6, a).put(2, a.get("title")).put(3, value).putShort(4, Integer.parseInt(a.getOrDefault("maxlength", "256")));
                if (type.equals("password")) {
                    t.putInt(5, 0x10000);
                }
                add(t);
                lineBreak();
        }
    }

    private void img(Map<String, String> a) {
        Item i = new Item(5).put(1, a.get("alt")).put(11, resolve(a.get("src"))); // alt: the caption (1), shown until the image comes
        if (a.containsKey("width")) {
            i.putShort(5, Integer.parseInt(a.get("width")));
        }
        if (a.containsKey("height")) {
            i.putShort(6, Integer.parseInt(a.get("height")));
        }
        if (link != null) {
            i.put(86, link);
        }
        add(i);
    }

    private Item add(Item i) {
        if (key != null) {
            i.put(80, key);
            key = null;
        }
        items.add(i);
        return i;
    }

    private void flush() {
        if (row != null) {
            return;
        }
        String s = collapse(text.toString());
        text.setLength(0);
        if (s.trim().isEmpty()) {
            return;
        }
        Item t = new Item(1).put(2, s);
        if (bold) {
            t.put(4, new byte[] {8});
        }
        if (link != null) {
            t.put(86, link);
        }
        add(t);
    }

    /** Ends the line after the last item (style bit 2, tag 81). */
    private void lineBreak() {
        if (!items.isEmpty()) {
            Item last = items.get(items.size() - 1);
            if (last.type == 1 || last.type == 5) {
                last.put(81, new byte[] {2});
            }
        }
    }

    private static String collapse(String s) {
        return entities(s.replaceAll("\\s+", " "));
    }

    static String entities(String s) {
        Matcher m = Pattern.compile("&#([0-9]+);").matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(b, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
        }
        m.appendTail(b);
        return b.toString().replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private byte[] write() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(0);
        header.fields.remove(-1);
        fields(o, header);
        for (Item i : items) {
            o.writeByte(i.type);
            fields(o, i);
        }
        return b.toByteArray();
    }

    private static void fields(DataOutputStream o, Item i) throws IOException {
        o.writeByte(i.fields.size());
        for (Map.Entry<Integer, byte[]> f : i.fields.entrySet()) {
            o.writeByte(f.getKey());
            byte[] v = f.getValue() == null ? new byte[0] : f.getValue();
            o.writeShort(v.length);
            o.write(v);
        }
    }
}
