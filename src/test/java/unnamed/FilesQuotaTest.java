package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Quota command shows the space used and allowed, and the numbers of files and folders. */
public class FilesQuotaTest {
    @Test
    public void quota() throws Exception {
        MailKit.start("alice", "alice@localhost");
        FilesKit.space("alice", "a.bin", new byte[5000]);
        FilesKit.space("alice", "Docs/Old/b.bin", new byte[1000]);
        FilesKit.space("bob", "not-counted.bin", new byte[9000]);
        FilesKit.open();
        Harness.command("Quota");
        Harness.waitFor("the quota", () -> String.valueOf(Harness.message()).startsWith("Used"));
        assertEquals("Used: 6KB\nQuota: 4883KB\nFiles: 2\nFolders: 2", Harness.message());
    }
}
