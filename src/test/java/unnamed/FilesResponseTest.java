package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** FileResponse on the wire: non-ASCII paths and names both ways, and a block asked for answered "not found". */
public class FilesResponseTest {
    @BeforeClass
    public static void start() throws Exception {
        MailKit.start("alice", "alice@localhost");
    }

    /** From home, saves the file name of the space folder "Été" to the phone's c/ (removing gone on the server first). */
    private static void download(String name, File gone, String outcome) throws Exception {
        FilesKit.open();
        FilesKit.tap("MoSpace", "Été");
        FilesKit.tap("Été", name);
        if (gone != null) {
            gone.delete();
        }
        FilesKit.tap(name, null);
        Harness.waitFor("the file's screen", () -> Harness.screen() instanceof MoSpaceFileScreen);
        Harness.command("Download");
        // the phone browser opens in the folder used last (c/) or at the roots
        Harness.waitFor("the phone browser", () -> Harness.screen() instanceof FileBrowser
                && (FilesKit.row((ListScreen) Harness.screen(), "c/") != null || FilesKit.row((ListScreen) Harness.screen(), "..") != null));
        if (FilesKit.row((ListScreen) Harness.screen(), "c/") != null) {
            FilesKit.tapPhone("c/");
        }
        Harness.waitFor("the folder c/", () -> FilesKit.row((ListScreen) Harness.screen(), "..") != null);
        FilesKit.tapPhone("Save to here");
        Harness.waitFor(outcome, () -> String.valueOf(Harness.message()).startsWith(outcome));
        Harness.command("OK");
        Harness.waitFor("the folder", () -> Harness.screen() instanceof MoSpaceBrowser);
        for (int i = 0; i < 3; i++) {
            Harness.screen().goBack();
        }
        Harness.waitFor("home", () -> HomePortal.getInstance().browser.currentPage.isCurrent());
    }

    @Test
    public void nonAsciiPathsRoundTrip() throws Exception {
        byte[] data = "déjà vu".getBytes("UTF-8");
        FilesKit.space("alice", "Été/Résumé ½.txt", data);
        download("Résumé ½.txt", null, "File saved at:");
        assertArrayEquals(data, Files.readAllBytes(new File(Harness.home, ".microemulator/filesystem/c/Résumé ½.txt").toPath()));
    }

    @Test
    public void blockOfAFileGoneFails() throws Exception {
        download("gone.txt", FilesKit.space("alice", "Été/gone.txt", "soon gone".getBytes("UTF-8")), "Saving failed.");
        String log = Harness.text(Main.MORANGE.instance.log);
        assertTrue(log, log.contains("getPartial: Not found."));
    }
}
