package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stand-in's HTML -> page document converter against the client's reader and form writer, and the link rules.
 * A page's script cut short, and a value asked for without a register of its type.
 */
public class WebPageDocumentTest {
    static final String BASE = "http://127.0.0.1:1/pages/a/doc.html";
    static final String LONG = "A long paragraph that needs more than one byte of length: " + String.join(" ", java.util.Collections.nCopies(12, "Gr\u00fc\u00dfe, caf\u00e9 \u2013"));

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    static BrowserPage parse(String html) throws Exception {
        BrowserPage page = new PageController(true).currentPage;
        page.loadDocument(standin.PageDocument.build(BASE, html, null), true);
        return page;
    }

    @Test
    public void documentRoundTrip() throws Exception {
        BrowserPage page = parse("<title>T &amp; C</title><p>Fish &amp; chips</p><a href=\"../b.html\">Link</a><a name=\"end\"></a><p>" + LONG + "</p>"
                + "<form action=\"answer\" method=\"post\"><input type=\"text\" name=\"who\" value=\"\"/>"
                + "<select name=\"c\"><option value=\"r\">Red</option><option value=\"g\" selected>Green</option></select>"
                + "<input type=\"checkbox\" name=\"ok\" checked value=\"yes\"/><input type=\"hidden\" name=\"h\" value=\"v&#9;w\"/>"
                + "<input type=\"submit\" value=\"Go\"/></form><form action=\"other\"><input type=\"hidden\" name=\"x\" value=\"1\"/></form>"
                + "<row tag=\"7\" title=\"Row\">text</row>");
        assertEquals("T & C", page.getTitle());
        assertEquals(BASE, page.getBaseUrl());
        assertEquals("Fish & chips", ((TextItem) page.items.elementAt(0)).text);
        assertEquals("http://127.0.0.1:1/pages/b.html", ((Widget) page.items.elementAt(1)).getUrl());
        assertEquals(LONG.trim(), ((TextItem) page.items.elementAt(2)).text.trim());
        assertEquals("end", ((Widget) page.items.elementAt(2)).name);
        assertEquals(1, ((ChoiceField) page.items.elementAt(4)).selectedIndex);
        assertEquals(7, ((ListRow) page.items.lastElement()).getCount());

        SnapshotItem submit = (SnapshotItem) Harness.item(page, "Go");
        assertTrue(submit.isReady());
        page.submitUrl = submit.getUrl();
        page.submitVerb = submit.getSubmitVerb();
        page.formFilter = submit.getTitle();
        page.activeItem = submit;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        page.submitForm(body);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
        assertEquals("http://127.0.0.1:1/pages/a/answer", in.readUTF());
        assertEquals("POST", new String(WebServiceReader.bytes(in, in.readUnsignedByte()), "UTF-8"));
        WebServiceReader.skipTags(in);
        Map<String, String> fields = new LinkedHashMap<>();
        while (in.available() > 0) {
            fields.put(in.readUTF(), in.readUTF());
        }
        assertEquals("{who=, c=g, ok=yes, h=v\tw}", fields.toString());
    }

    @Test
    public void scriptNumbersRoundTrip() throws Exception {
        int[] values = {0, 1, 127, 128, 16383, 16384, Integer.MAX_VALUE, -1, -2, -300, Integer.MIN_VALUE + 1};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int v : values) {
            standin.WebService.varint(b, v);
        }
        int[] at = {0};
        int[] read = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            read[i] = StreamUtil.readVarIntAt(b.toByteArray(), at);
        }
        assertArrayEquals(values, read);
    }

    @Test
    public void linkRules() throws Exception {
        BrowserPage page = parse("<title>x</title><p>x</p>");
        assertEquals("http://127.0.0.1:1/pages/a/c.html", page.resolveUrl("c.html"));
        assertEquals("http://127.0.0.1:1/x", page.resolveUrl("/x"));
        assertEquals("moweb:Echo", page.resolveUrl("moweb:Echo"));
        assertEquals("mailto:bob@localhost", page.resolveUrl("mailto:bob@localhost"));
        Hashtable params = new Hashtable();
        TextUtil.parseParams("url=moweb:Form?a=1&b=\tinitialText=hi there", params, "\t");
        assertEquals("moweb:Form?a=1&b=", params.get("url"));
        assertEquals("hi there", params.get("initialText"));
    }

    /** A value whose type has no register given (-1) is not kept and the script goes on; a script cut short fails the page. */
    @Test(timeout = 60000)
    public void pageScriptRules() throws Exception {
        // s1 = "k", s2 = "v", a0.put(s1, s2), AGETK a0[s1] into int register 3 only, s5 = "done"
        byte[] blob = standin.WebService.assemble("16 1 \"k\"\n16 2 \"v\"\n65 0 1 2 -1 -1\n64 -1 3 -1 0 1\n16 5 \"done\"\n0");
        BrowserPage page = scriptPage(blob);
        // the loaded page runs its script itself (a second run beside it would share its program counter)
        Harness.waitFor("the script's last string", () -> "done".equals(page.keyHandler.frame.strings[5]));
        try {
            scriptPage(java.util.Arrays.copyOf(blob, blob.length - 4)); // cut after the last MOVSTR's argument count
            fail("a cut script loaded");
        } catch (java.io.EOFException expected) {
            // the page's load fails, as for a cut constant
        }
    }

    static BrowserPage scriptPage(byte[] blob) throws Exception {
        BrowserPage page = new PageController(true).currentPage;
        page.loadDocument(standin.PageDocument.build(BASE, "<title>s</title><script src=\"s.mas\"></script>", url -> blob), true);
        return page;
    }

    /** Reads the request-2 layout the way the stand-in's web service does. */
    static final class WebServiceReader {
        static byte[] bytes(DataInputStream in, int n) throws java.io.IOException {
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }

        static void skipTags(DataInputStream in) throws java.io.IOException {
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                in.readUnsignedByte();
                in.skipBytes(in.readUnsignedShort());
            }
        }
    }
}
