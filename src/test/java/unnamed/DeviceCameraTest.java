package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import Main.MORANGE;

/**
 * The camera resolution setting, then a page's snapshot: viewfinder, Preview with its size, Discard
 * (back on the page), Use photo.
 */
public class DeviceCameraTest {
    @Test
    public void resolutionAndSnapshot() throws Exception {
        Harness.startAtHome();
        Harness.server.pages.put("cameratest:", (s, url, p) -> url.startsWith("cameratest:Photo")
                ? "<p>Got " + p.get("mobinary").length() + " bytes</p>"
                : "<a href=\"$:CAMERA_RESOLUTION\">Camera</a><br/><a href=\"snapshot?url=moapp:cameratest:Photo\">Take a picture</a>");
        WebScreen.getInstance().openUrl("moapp:cameratest:Page", true);
        Harness.waitFor("the page", () -> Harness.text((ListScreen) Harness.screen()).contains("Take a picture"));
        Harness.follow("Camera");
        ListScreen sizes = Harness.options();
        for (int i = 0; i < sizes.items.size(); i++) {
            if (((TableWidget) sizes.items.elementAt(i)).getText(0).equals("320x240")) {
                Harness.choose(sizes, i);
            }
        }
        Harness.waitFor("the resolution kept", () -> "320x240 6".equals(MORANGE.instance.getVariableValue("$:CAMERA_RESOLUTION")
                + " " + ConfigStore.loadConfig("CAM_DEFAULT_RESOLUTION")));

        // a picture discarded: the page shows again and takes keys; then one used
        snapshot();
        Harness.command("Discard");
        snapshot();
        String preview = Harness.text((ListScreen) Harness.screen());
        assertTrue(preview, preview.contains("Dimension: 320x240\nData Size: "));
        String size = preview.replaceAll("(?s).*Data Size: (\\d+) Bytes.*", "$1");
        Harness.command("Use photo");
        Harness.waitFor("the page after the upload", () -> Harness.text((ListScreen) Harness.screen()).contains("Got " + size + " bytes"));
    }

    /** From the page: its snapshot link followed, the viewfinder's capture, and the preview. */
    private static void snapshot() throws Exception {
        Harness.waitFor("the page", () -> Harness.message() == null && Harness.text((ListScreen) Harness.screen()).contains("Take a picture"));
        Harness.follow("Take a picture");
        Harness.waitFor("the viewfinder", () -> MORANGE.instance.display.getCurrent() instanceof ViewfinderCanvas);
        ViewfinderCanvas viewfinder = (ViewfinderCanvas) MORANGE.instance.display.getCurrent();
        viewfinder.commandAction((Command) Harness.field(viewfinder, "captureCommand"), viewfinder);
        Harness.waitFor("the preview", () -> "Preview".equals(Harness.screen().getTitle()));
    }
}
