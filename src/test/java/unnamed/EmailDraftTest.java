package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Issue 8, job 8: a mail saved as a draft (Back, "Save as draft?"), reopened from the list with its fields, then sent;
 * issue 16: saved again (Options, Save) before it is sent, no copy of the draft stays.
 */
public class EmailDraftTest {
    @Test
    public void saveReopenSend() throws Exception {
        MailKit.start("alice", "alice@localhost");
        try (Harness.Peer bob = MailKit.peer("bob", "bob@localhost")) {
            EmailListScreen.getInstance().showOnDisplay();
            Harness.command("Compose");
            Harness.waitFor("the import prompt", () -> String.valueOf(Harness.message()).startsWith("Import phone contacts?"));
            Harness.command("No");
            Harness.waitFor("the contact picker", () -> Harness.screen() instanceof ContactsList);
            Harness.command("Back");
            Harness.waitFor("the composer", () -> Harness.screen() instanceof ComposeEmailScreen);
            ComposeEmailScreen c = (ComposeEmailScreen) Harness.screen();
            type(c, "toField", "bob@localhost");
            type(c, "subjectField", "Draft");
            type(c, "bodyField", "First words");
            Harness.command("Back");
            assertEquals("Save as draft?", Harness.message());
            Harness.command("Yes");
            Harness.waitFor("the draft in the list", () -> "1 Draft".equals(MailKit.sent()));

            EmailListScreen.getInstance().showOnDisplay();
            Harness.fire(EmailListScreen.getInstance(), MailKit.inbox(0));
            Harness.waitFor("the draft reopened", () -> Harness.screen() instanceof ComposeEmailScreen && Harness.screen() != c);
            ComposeEmailScreen d = (ComposeEmailScreen) Harness.screen();
            assertEquals("bob@localhost Draft First words", ((LinkWidget) Harness.field(d, "toField")).getText() + " "
                    + ((LinkWidget) Harness.field(d, "subjectField")).getText() + " " + ((LinkWidget) Harness.field(d, "bodyField")).getText());
            type(d, "bodyField", "Final words");
            Harness.command("Save");
            Harness.waitFor("the draft saved again", () -> "1 Draft".equals(MailKit.sent()));
            Harness.command("Send");
            Harness.waitFor("the draft sent and gone", () -> "1 Delivered".equals(MailKit.sent()));
            Email got = MailKit.fetch(bob);
            assertEquals("Draft Final words", got.getString((byte) 1) + " " + got.body.text);
        }
    }

    /** Focuses the composer's field, types the text in its editor box and chooses OK there. */
    private static void type(ComposeEmailScreen c, String field, String text) throws Exception {
        Harness.fire(c, (Widget) Harness.field(c, field));
        EditorTextBox box = UiTextEntryTest.editor();
        box.setString(text);
        UiTextEntryTest.choose(box, box.okCommand);
    }
}
