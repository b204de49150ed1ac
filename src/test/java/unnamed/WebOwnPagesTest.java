package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Pages of one's own served over http. An image's alt text is its caption (not an overlay URL to fetch), an
 * image at no proper URL is a failed fetch, a link in the program's own "$:" scheme passes: the session still answers.
 * So does an image on a host that can't be reached (the page's other images come), and a link with a space opens.
 */
public class WebOwnPagesTest {
    static String site;

    @BeforeClass
    public static void start() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            String logo = "http://127.0.0.1:" + Harness.server.httpPort + "/pages/logo.png";
            String page = x.getRequestURI().getPath().equals("/images.html")
                    ? "<title>Own images</title><img src=\"http://127.0.0.1:1/x.png\"/><img src=\"" + logo + "\" alt=\"Big red\"/><img src=\"" + site + "big red.png\"/><br/>"
                    : x.getRequestURI().getPath().equals("/links.html") ? "<title>Own links</title><a href=\"$:VIBRATION\">Vibration</a><br/>"
                    : "<title>Next</title><p>Next page</p>";
            byte[] b = (page + "<a href=\"next page.html\">Next</a>").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        site = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        Harness.startAtHome();
    }

    /** Web: the start screen's address row (or, a page shown, its Enter address), the URL typed, OK; the page shown. */
    static BrowserPage open(String url, String title) throws Exception {
        WebScreen web = WebScreen.getInstance();
        web.showOnDisplay();
        Harness.waitFor("the Web", () -> web.isCurrent() || Harness.screen() instanceof BrowserPage && web.pages.size() > 0);
        if (web.isCurrent()) {
            Harness.fire(web, (Widget) Harness.field(web, "addressField"));
        } else {
            Harness.command("Enter address");
        }
        EditorTextBox editor = UiTextEntryTest.editor();
        editor.setString(url);
        UiTextEntryTest.choose(editor, editor.okCommand);
        return WebOpenPageTest.page(title);
    }

    /** Follows Next (a link with a space): the next page comes over the same session (none ended, no new login). */
    static void stillAnswers(standin.Session session) throws Exception {
        Harness.follow("Next");
        WebOpenPageTest.page("Next");
        assertSame(session, Harness.server.session("alice"));
    }

    @Test
    public void imageAltText() throws Exception {
        standin.Session session = Harness.server.session("alice");
        open(site + "images.html", "Own images");
        SnapshotItem image = (SnapshotItem) Harness.item((BrowserPage) Harness.screen(), "Big red");
        assertEquals("Big red", Harness.field(image, "label"));
        assertNull("no overlay URL", image.altText);
        Harness.waitFor("the image", () -> image.image != null);
        stillAnswers(session);
    }

    @Test
    public void programSchemeLink() throws Exception {
        standin.Session session = Harness.server.session("alice");
        boolean vibration = Main.MORANGE.vibrationEnabled;
        open(site + "links.html", "Own links");
        Harness.follow("Vibration");
        Harness.waitFor("vibration switched", () -> Main.MORANGE.vibrationEnabled != vibration);
        stillAnswers(session);
    }
}
