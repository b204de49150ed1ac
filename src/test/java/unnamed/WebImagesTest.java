package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Images Off and "Fetch images", images fetched when the page shows, and one viewed full size. */
public class WebImagesTest {
    static SnapshotItem image(String alt) {
        return (SnapshotItem) Harness.item((BrowserPage) Harness.screen(), alt);
    }

    @Test
    public void images() throws Exception {
        Harness.startAtHome();
        String pages = "http://127.0.0.1:" + Harness.server.httpPort + "/pages/";
        BrowserPage.toggleImages();
        WebScreen.getInstance().openUrl(pages + "images.html", true);
        BrowserPage page = WebOpenPageTest.page("Images");
        Thread.sleep(1000);
        assertNull("no images while Images is Off", image("Photo").image);
        page.commandAction(BrowserPage.fetchImagesCommand, BaseScreen.display);
        Harness.waitFor("the image fetched by hand", () -> image("Photo").image != null);
        assertTrue("scaled to the page width", image("Photo").image.getWidth() <= 4 * ListScreen.getContentWidth() / 5);

        page.commandAction(BrowserPage.imagesToggle, BaseScreen.display);
        WebScreen.getInstance().openUrl(pages + "index.html", true);
        WebOpenPageTest.page("Stand-in pages");
        Harness.waitFor("the image fetched when shown", () -> image("Logo").image != null);

        WebScreen.getInstance().moveTab(((BrowserPage) Harness.screen()).tab, page.tab);
        WebOpenPageTest.page("Images");
        Harness.follow("View the photo full size");
        Harness.waitFor("the image viewer", () -> Harness.screen() instanceof ImageViewer && ((ImageViewer) Harness.screen()).data != null);
        byte[] data = ((ImageViewer) Harness.screen()).data;
        assertEquals("full size", 320, ImageLoader.createImage(data, 0, data.length).getWidth());
    }
}
