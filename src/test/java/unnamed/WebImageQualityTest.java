package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The image-quality setting ($:IMAGE_QUALITY) changes the quality the web requests carry. */
public class WebImageQualityTest {
    @Test
    public void qualitySetting() throws Exception {
        Harness.startAtHome();
        standin.WebService web = (standin.WebService) Harness.server.services.get(0x1d);
        assertEquals(85, (int) web.quality.get("alice"));
        ListScreen.dispatchProtocol("$:IMAGE_QUALITY");
        Harness.options();
        Harness.follow("High");
        Harness.waitFor("the choice made", () -> WebScreen.imageQuality == 2);
        assertEquals("2", ConfigStore.loadConfig("WEB_IMAGE_QUALITY_IDX"));
        WebScreen.getInstance().openUrl("http://127.0.0.1:" + Harness.server.httpPort + "/pages/index.html", true);
        WebOpenPageTest.page("Stand-in pages");
        assertEquals(95, (int) web.quality.get("alice"));
    }
}
