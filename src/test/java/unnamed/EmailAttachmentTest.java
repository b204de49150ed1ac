package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A mail's attachment (a file of the sender's space) opened and saved through the files component. */
public class EmailAttachmentTest {
    @Test
    public void openAndDownloadAttachment() throws Exception {
        Harness.serve().users.setPaid("alice"); // opening attachments is for paid accounts
        MailKit.start("alice", "alice@localhost");
        FilesKit.space("bob", "notes.txt", "Bring the maps.".getBytes("UTF-8"));
        try (Harness.Peer bob = MailKit.peer("bob", "bob@localhost")) {
            assertEquals(1, MailKit.send(bob, "bob@localhost", "alice@localhost", "Trip", "See notes", "bob/missing.txt"));
            assertEquals(0, MailKit.send(bob, "bob@localhost", "alice@localhost", "Trip", "See notes", "bob/notes.txt"));
        }
        Harness.waitFor("the mail", () -> MailKit.inboxSize() == 1);
        EmailListScreen.getInstance().onItemAction(MailKit.inbox(0));
        Harness.waitFor("the mail shown", () -> Harness.screen() instanceof DisplayEmail);
        DisplayEmail shown = (DisplayEmail) Harness.screen();
        MailKit.click(shown, "notes.txt (1KB)");
        Harness.waitFor("the attachment actions", () -> Harness.message() != null);
        Harness.command("Open");
        Harness.waitFor("the attachment's content", () -> Harness.screen() != shown && Harness.screen() instanceof ListScreen
                && Harness.text((ListScreen) Harness.screen()).contains("Bring the maps."));

        Harness.screen().goBack();
        MailKit.click(shown, "notes.txt (1KB)");
        Harness.waitFor("the attachment actions", () -> Harness.message() != null);
        Harness.command("Download");
        FilesKit.tapPhone("c/");
        Harness.waitFor("the folder c/", () -> FilesKit.row((ListScreen) Harness.screen(), "..") != null);
        FilesKit.tapPhone("Save to here");
        Harness.waitFor("the saved notice", () -> String.valueOf(Harness.message()).startsWith("File saved at:"));
        assertEquals("Bring the maps.", new String(Files.readAllBytes(new File(Harness.home, ".microemulator/filesystem/c/notes.txt").toPath()), "UTF-8"));
    }
}
