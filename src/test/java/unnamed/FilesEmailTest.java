package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A space file emailed: Compose opens with it attached and the mail arrives carrying its bytes. */
public class FilesEmailTest {
    @Test
    public void emailAFile() throws Exception {
        Harness.serve().users.setPaid("alice"); // sending attachments is for paid accounts
        MailKit.start("alice", "alice@localhost");
        FilesKit.space("alice", "plan.txt", "the plan".getBytes("UTF-8"));
        FilesKit.open();
        FilesKit.tap("MoSpace", "plan.txt");
        FilesKit.tap("plan.txt", null);
        Harness.waitFor("the file's screen", () -> Harness.screen() instanceof MoSpaceFileScreen);
        Harness.command("Email");
        Harness.waitFor("the contact picker", () -> Harness.message() != null);
        Harness.command("No");
        Harness.screen().goBack();
        Harness.waitFor("Compose", () -> Harness.screen() instanceof ComposeEmailScreen);
        ComposeEmailScreen compose = (ComposeEmailScreen) Harness.screen();
        assertEquals("plan.txt", ((LinkWidget) Harness.field(compose, "subjectField")).getText());
        ((LinkWidget) Harness.field(compose, "toField")).setText("alice@localhost");
        Harness.command("Send");
        Harness.waitFor("the mail sent and received", () -> MailKit.inboxSize() == 2);
        Email received = MailKit.inbox(0).isReceived() ? MailKit.inbox(0) : MailKit.inbox(1);
        EmailAttachment att = (EmailAttachment) received.attachments.elementAt(0);
        assertEquals("plan.txt", att.getString((byte) 1));
        assertEquals("the plan", new String(MailKit.mail().attachment("alice", att.getString((byte) 0)), "UTF-8"));
    }
}
