package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Compose: account choice, a recipient picked from contacts, none refused; delivered, or failed. */
public class EmailComposeTest {
    @Test
    public void composeAndSend() throws Exception {
        MailKit.start("alice", "alice@localhost");
        MailKit.mail().addAccount("alice", "alice2@localhost", "Alice at work");
        Harness.waitFor("two accounts", () -> EmailAccountList.getInstance().items.size() == 2);
        try (Harness.Peer bob = MailKit.peer("bob", "bob@localhost")) {
            EmailScreen.getInstance().showOnDisplay();
            MailKit.click((ListScreen) Harness.screen(), "Contact List");
            Harness.waitFor("the contacts", () -> Harness.screen() instanceof ContactsList && Harness.message() != null);
            Harness.command("No");
            Harness.command("New");
            ListScreen form = (ListScreen) Harness.screen();
            ((LinkWidget) form.items.elementAt(0)).setText("Bob Brown");
            ((LinkWidget) form.items.elementAt(1)).setText("bob@localhost");
            Harness.command("Save");
            Harness.waitFor("the new contact", () -> Harness.screen() instanceof ContactsList && ((ListScreen) Harness.screen()).items.size() > 0);

            EmailScreen.getInstance().showOnDisplay();
            MailKit.click((ListScreen) Harness.screen(), "Compose Email");
            Harness.waitFor("the contact picker", () -> Harness.screen() instanceof ContactsList
                    && ((ListScreen) Harness.screen()).items.elementAt(0) instanceof ContactEntry && Harness.screen().isCurrent());
            MailKit.tap((ListScreen) Harness.screen(), (Widget) ((ListScreen) Harness.screen()).items.elementAt(0));
            Harness.waitFor("the composer", () -> Harness.screen() instanceof ComposeEmailScreen);
            ComposeEmailScreen c = (ComposeEmailScreen) Harness.screen();
            LinkWidget to = (LinkWidget) Harness.field(c, "toField");
            assertEquals("bob@localhost", to.getText());
            to.setText("");
            Harness.command("Send");
            assertEquals("Please fill in recipient address.", Harness.message());
            c.releaseComponent();
            to.setText("bob@localhost");
            ChoiceField account = (ChoiceField) Harness.field(c, "accountChoice");
            account.selectedIndex = java.util.Arrays.asList(account.options).indexOf("alice2@localhost");
            ((LinkWidget) Harness.field(c, "ccField")).setText("alice@localhost");
            ((LinkWidget) Harness.field(c, "bccField")).setText("alice2@localhost");
            ((LinkWidget) Harness.field(c, "subjectField")).setText("Plans");
            Harness.command("Send");
            Harness.waitFor("the sent mail delivered, the Cc and Bcc copies in",
                    () -> MailKit.inboxSize() == 3 && "Delivered".equals(sent("Plans").getStatusText()));
            Email got = MailKit.fetch(bob);
            assertEquals("alice2@localhost Plans Hi Bob Brown,\n alice@localhost  bob@localhost",
                    got.getReplyAddress() + " " + got.getString((byte) 1) + " " + got.body.text + " " + got.getCcText() + " " + got.getBccText() + " " + got.getToText());

            ListScreen.dispatchProtocol("mailto:nobody@elsewhere");
            Harness.waitFor("the composer", () -> Harness.screen() instanceof ComposeEmailScreen && Harness.screen() != c);
            ((LinkWidget) Harness.field(Harness.screen(), "subjectField")).setText("Lost");
            Harness.command("Send");
            Harness.waitFor("the failure", () -> sent("Lost") != null && "Sending failed".equals(sent("Lost").getStatusText()));
        }
    }

    static Email sent(String subject) {
        for (int i = 0; i < MailKit.inboxSize(); i++) {
            if (MailKit.inbox(i).getString((byte) 1).equals(subject) && !MailKit.inbox(i).isReceived()) {
                return MailKit.inbox(i);
            }
        }
        return null;
    }
}
