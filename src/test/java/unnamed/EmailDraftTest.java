package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A mail saved as a draft (Back, "Save as draft?"), reopened from the list with its fields, then sent;
 * saved again (Options, Save) before it is sent, no copy of the draft stays; nor of a fresh compose saved.
 */
public class EmailDraftTest {
    @Test
    public void saveReopenSend() throws Exception {
        MailKit.start("alice", "alice@localhost");
        try (Harness.Peer bob = MailKit.peer("bob", "bob@localhost")) {
            ComposeEmailScreen c = compose("Draft", "First words", true);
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

            // a fresh compose saved twice (Options, Save), then sent, leaves no draft
            compose("Fresh", "New words", false);
            Harness.command("Save");
            Harness.waitFor("the fresh draft saved", () -> "2 Draft Delivered".equals(MailKit.sent()));
            Harness.command("Save");
            Harness.waitFor("the draft saved again", () -> "2 Draft Delivered".equals(MailKit.sent()));
            Harness.command("Send");
            Harness.waitFor("the fresh draft sent and gone", () -> "2 Delivered Delivered".equals(MailKit.sent()));
            Email fresh = MailKit.fetch(bob);
            assertEquals("Fresh New words", fresh.getString((byte) 1) + " " + fresh.body.text);
        }
    }

    /** From the mail list: Compose, the contacts import declined (asked the first time), the picker left with Back, the fields typed. */
    private static ComposeEmailScreen compose(String subject, String body, boolean asked) throws Exception {
        EmailListScreen.getInstance().showOnDisplay();
        Harness.command("Compose");
        if (asked) {
            Harness.waitFor("the import prompt", () -> String.valueOf(Harness.message()).startsWith("Import phone contacts?"));
            Harness.command("No");
        }
        Harness.waitFor("the contact picker", () -> Harness.screen() instanceof ContactsList);
        Harness.command("Back");
        Harness.waitFor("the composer", () -> Harness.screen() instanceof ComposeEmailScreen);
        ComposeEmailScreen c = (ComposeEmailScreen) Harness.screen();
        type(c, "toField", "bob@localhost");
        type(c, "subjectField", subject);
        type(c, "bodyField", body);
        return c;
    }

    /** Focuses the composer's field, types the text in its editor box and chooses OK there. */
    private static void type(ComposeEmailScreen c, String field, String text) throws Exception {
        Harness.fire(c, (Widget) Harness.field(c, field));
        EditorTextBox box = UiTextEntryTest.editor();
        box.setString(text);
        UiTextEntryTest.choose(box, box.okCommand);
    }
}
