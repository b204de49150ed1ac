package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** A file's properties, then deleting it after the confirmation. */
public class FilesDeleteTest {
    @Test
    public void propertiesThenDelete() throws Exception {
        MailKit.start("alice", "alice@localhost");
        File old = FilesKit.space("alice", "old.txt", new byte[2500]);
        FilesKit.open();
        FilesKit.tap("MoSpace", "old.txt");
        FilesKit.tap("old.txt", null);
        Harness.waitFor("the file's screen", () -> Harness.screen() instanceof MoSpaceFileScreen);
        Harness.command("Properties");
        String props = Harness.message();
        assertTrue(props, props.contains("Name: old.txt") && props.contains("Size: 3KB") && props.contains("Location: alice/old.txt"));
        Harness.command("OK");
        Harness.command("Delete");
        Harness.command("Yes");
        Harness.waitFor("the file gone on the server", () -> !old.exists());
        Harness.waitFor("the list", () -> Harness.screen() instanceof MoSpaceBrowser);
        assertNull(FilesKit.item("old.txt"));
    }
}
