package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The Files link lists the own space and a space shared by another user; folders open and go up. */
public class FilesBrowseTest {
    @Test
    public void spacesAndFolders() throws Exception {
        MailKit.start("alice", "alice@localhost");
        FilesKit.space("alice", "Docs/note.txt", "note".getBytes());
        FilesKit.space("bob", "shared.txt", "bob's".getBytes());
        FilesKit.space("bob", ".share", "alice\n".getBytes());
        FilesKit.space("carol", "private.txt", "carol's".getBytes());
        MoSpaceBrowser b = FilesKit.open();
        assertEquals(Harness.describe(), 2, b.items.size());
        FilesKit.tap("MoSpace", "Docs");
        FilesKit.tap("Docs", "note.txt");
        assertEquals("Docs", b.getTitle());
        FilesKit.tap("..", "Docs");
        assertNull(FilesKit.item("note.txt"));
        b.goBack();
        Harness.waitFor("the spaces again", () -> FilesKit.item("bob's MoSpace") != null);
        FilesKit.tap("bob's MoSpace", "shared.txt");
    }
}
