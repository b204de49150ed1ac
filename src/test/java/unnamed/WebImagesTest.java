package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 6, job 4: images fetched when the page shows, Images Off and "Fetch images", and one viewed full size. */
public class WebImagesTest {
    static SnapshotItem photo(BrowserPage page) {
        return (SnapshotItem) Harness.item(page, "Photo");
    }

    @Test
    public void images() throws Exception {
        Harness.startAtHome();
        String url = "http://127.0.0.1:" + Harness.server.httpPort + "/pages/images.html";
        WebScreen.getInstance().openUrl(url, true);
        BrowserPage page = WebOpenPageTest.page("Images");
        Harness.waitFor("the images", () -> photo(page).image != null);
        assertTrue("scaled to the page width", photo(page).image.getWidth() <= 4 * ListScreen.getContentWidth() / 5);

        page.commandAction(BrowserPage.imagesToggle, BaseScreen.display);
        WebScreen.getInstance().openUrl(url + "?again", true);
        Harness.waitFor("the page again", () -> Harness.screen() != page && Harness.screen() instanceof BrowserPage
                && !((BrowserPage) Harness.screen()).items.isEmpty());
        BrowserPage off = (BrowserPage) Harness.screen();
        Thread.sleep(1000);
        assertNull("no images while Images is Off", photo(off).image);
        off.commandAction(BrowserPage.fetchImagesCommand, BaseScreen.display);
        Harness.waitFor("the images fetched by hand", () -> photo(off).image != null);

        Harness.follow("View the photo full size");
        Harness.waitFor("the image viewer", () -> Harness.screen() instanceof ImageViewer && ((ImageViewer) Harness.screen()).data != null);
        assertEquals(320, ImageLoader.createImage(((ImageViewer) Harness.screen()).data, 0, ((ImageViewer) Harness.screen()).data.length).getWidth());
    }
}
