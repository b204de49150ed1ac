package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 8, job 8: a mail saved as a draft (Back, "Save as draft?"), reopened from the list with its fields, then sent. */
public class EmailDraftTest {
    @Test
    public void saveReopenSend() throws Exception {
        MailKit.start("alice", "alice@localhost");
        try (Harness.Peer bob = MailKit.peer("bob", "bob@localhost")) {
            EmailListScreen.getInstance().showOnDisplay();
            ListScreen.dispatchProtocol("mailto:bob@localhost");
            Harness.waitFor("the composer", () -> Harness.screen() instanceof ComposeEmailScreen);
            ComposeEmailScreen c = (ComposeEmailScreen) Harness.screen();
            ((LinkWidget) Harness.field(c, "subjectField")).setText("Draft");
            ((LinkWidget) Harness.field(c, "bodyField")).setText("First words");
            c.fireItemChange((Widget) Harness.field(c, "bodyField"));
            Harness.command("Back");
            assertEquals("Save as draft?", Harness.message());
            Harness.command("Yes");
            Harness.waitFor("the draft in the list", () -> "1 Draft".equals(MailKit.sent()));

            EmailListScreen.getInstance().showOnDisplay();
            MailKit.tap(EmailListScreen.getInstance(), MailKit.inbox(0));
            Harness.waitFor("the draft reopened", () -> Harness.screen() instanceof ComposeEmailScreen && Harness.screen() != c);
            ComposeEmailScreen d = (ComposeEmailScreen) Harness.screen();
            assertEquals("bob@localhost Draft First words", ((LinkWidget) Harness.field(d, "toField")).getText() + " "
                    + ((LinkWidget) Harness.field(d, "subjectField")).getText() + " " + ((LinkWidget) Harness.field(d, "bodyField")).getText());
            ((LinkWidget) Harness.field(d, "bodyField")).setText("Final words");
            Harness.command("Send");
            Harness.waitFor("the draft sent and gone", () -> "1 Delivered".equals(MailKit.sent()));
            Email got = MailKit.fetch(bob);
            assertEquals("Draft Final words", got.getString((byte) 1) + " " + got.body.text);
        }
    }
}
