package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

/** A space file saved to the phone in blocks, the progress shown, the same bytes on the phone. */
public class FilesDownloadTest {
    @Test
    public void downloadToPhone() throws Exception {
        MailKit.start("alice", "alice@localhost");
        byte[] data = new byte[900000];
        new Random(9).nextBytes(data);
        FilesKit.space("alice", "big.bin", data);
        FilesKit.open();
        FilesKit.tap("MoSpace", "big.bin");
        FilesKit.tap("big.bin", null);
        Harness.waitFor("the file's screen", () -> Harness.screen() instanceof MoSpaceFileScreen);
        Harness.command("Download");
        FilesKit.tapPhone("c/");
        Harness.waitFor("the folder c/", () -> FilesKit.row((ListScreen) Harness.screen(), "..") != null);
        FilesKit.tapPhone("Save to here");
        Harness.waitFor("the progress", () -> String.valueOf(Harness.message()).startsWith("Downloading")
                && Harness.screen().component.progress > 0);
        Harness.waitFor("the saved notice", () -> String.valueOf(Harness.message()).startsWith("File saved at:"));
        assertArrayEquals(data, Files.readAllBytes(new File(Harness.home, ".microemulator/filesystem/c/big.bin").toPath()));
    }
}
