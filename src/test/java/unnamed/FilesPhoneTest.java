package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The phone file browser for its callers: the debug screen picks a .jpg (browsing roots and
 * folders), a page script picks a .txt (file.selectOne), uploads it (file.uploadOne) and saves the server's copy
 * back to the phone one folder up (file.downloadOne), in blocks with its progress shown.
 */
public class FilesPhoneTest {
    @Test
    public void pickUploadAndSave() throws Exception {
        MailKit.start("alice", "alice@localhost");
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        FilesKit.phone("c/photos/pic.jpg", jpg.toByteArray());
        byte[] text = new String(new char[400000]).replace("\0", "written on the phone\n").getBytes("UTF-8"); // in some 20 blocks
        FilesKit.phone("c/photos/a.txt", text);

        MORANGE.instance.log.showOnDisplay();
        Harness.command("File");
        FilesKit.tapPhone("c/");
        FilesKit.tapPhone("photos/");
        Harness.waitFor("only the picture", () -> FilesKit.row((ListScreen) Harness.screen(), "pic.jpg") != null
                && FilesKit.row((ListScreen) Harness.screen(), "a.txt") == null);
        FilesKit.tapPhone("pic.jpg");
        preview();
        Harness.command("Use file");
        Harness.waitFor("the picture handed over", () -> Harness.text(MORANGE.instance.log).contains("FileBytes: " + jpg.size()));

        WebScreen.getInstance().open(null, "http://127.0.0.1:" + Harness.server.httpPort + "/pages/files.html", true, true);
        FilesKit.tapPhone("a.txt");
        preview();
        Harness.command("Use file");
        File uploaded = new File(Harness.server.dataDir, "web/alice/a.txt");
        Harness.waitFor("the upload", () -> "File uploaded.".equals(Harness.message()));
        assertArrayEquals(text, Files.readAllBytes(uploaded.toPath()));
        Harness.command("OK");
        Harness.follow("files-back.html");
        FilesKit.tapPhone("..");
        Harness.waitFor("the folder c/", () -> FilesKit.row((ListScreen) Harness.screen(), "photos/") != null);
        FilesKit.tapPhone("Save to here");
        int shown = 0; // the blocks come fast: look at the box all the time
        for (long end = System.currentTimeMillis() + 20000; !String.valueOf(Harness.message()).startsWith("File saved at:")
                && System.currentTimeMillis() < end; Thread.yield()) {
            StatusDisplay box = Harness.screen().component; // one look: the box closes when the last block is in
            if (box != null && String.valueOf(Harness.field(box, "message")).startsWith("Downloading")) {
                shown = Math.max(shown, box.progress);
            }
        }
        assertTrue("the progress: " + shown, shown > 0);
        Harness.waitFor("the saved notice", () -> String.valueOf(Harness.message()).startsWith("File saved at:"));
        assertArrayEquals(text, Files.readAllBytes(new File(Harness.home, ".microemulator/filesystem/c/a.txt").toPath()));
        // OK: the script's page shows with its text, and Back goes to the page before, whose script asks again
        Harness.command("OK");
        BrowserPage back = WebOpenPageTest.page("Phone files back");
        UiKit.keys(UiKit.SOFT_RIGHT);
        Harness.waitFor("the page before", () -> "Phone files".equals(back.tab.currentPage.getTitle()) && Harness.screen() instanceof FileBrowser);
    }

    private static void preview() throws Exception {
        Harness.waitFor("the preview", () -> "Preview".equals(Harness.screen().getTitle())
                && Harness.text((ListScreen) Harness.screen()).contains("Size: "));
    }
}
