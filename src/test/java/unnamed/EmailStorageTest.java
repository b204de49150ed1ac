package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Email storage: the mails kept in the record stores come back whole when the user's list is loaded again. */
public class EmailStorageTest {
    @Test
    public void mailsReloadFromStores() throws Exception {
        MailKit.start("alice", "alice@localhost");
        FilesKit.space("bob", "a.txt", "A".getBytes("UTF-8"));
        try (Harness.Peer bob = MailKit.peer("bob", "bob@localhost")) {
            MailKit.send(bob, "bob@localhost", "alice@localhost", "Grüße", "Zeile 1\nZeile 2 – ü", "bob/a.txt");
        }
        {
            ListScreen.dispatchProtocol("mailto:bob@localhost");
            Harness.waitFor("the composer", () -> Harness.screen() instanceof ComposeEmailScreen);
            ComposeEmailScreen c = (ComposeEmailScreen) Harness.screen();
            ((LinkWidget) Harness.field(c, "ccField")).setText("carol@localhost,dan@localhost");
            ((LinkWidget) Harness.field(c, "bccField")).setText("eve@localhost");
            ((LinkWidget) Harness.field(c, "subjectField")).setText("Draft");
            ((LinkWidget) Harness.field(c, "bodyField")).setText("Body");
            Harness.command("Save");
        }
        Harness.waitFor("both mails", () -> MailKit.inboxSize() == 2);
        java.util.Set<String> before = new java.util.HashSet<>(java.util.Arrays.asList(dump(MailKit.inbox(0)), dump(MailKit.inbox(1))));
        EmailListScreen.getInstance().onSelect("alice");
        assertEquals(0, MailKit.inboxSize());
        EmailListScreen.getInstance().loadFromStore();
        assertEquals(before, new java.util.HashSet<>(java.util.Arrays.asList(dump(MailKit.inbox(0)), dump(MailKit.inbox(1)))));
    }

    static String dump(Email m) {
        m.beginUpdate();
        try {
            EmailAttachment a = m.attachments == null ? null : (EmailAttachment) m.attachments.elementAt(0);
            return m.getStatusText() + "|" + m.getString((byte) 0) + "|" + m.getString((byte) 1) + "|" + m.getString((byte) 2) + "|"
                    + m.getString((byte) 3) + "|" + m.getKind() + "|" + m.getSender() + "|" + m.getToText() + "|" + m.getCcText() + "|"
                    + m.getBccText() + "|" + m.body.text + "|" + m.body.getInt((byte) 0) + "|" + m.getByte((byte) 2) + "|"
                    + (a == null ? "" : a.getString((byte) 0) + " " + a.getString((byte) 1) + " " + a.getInt((byte) 0)) + "\n";
        } finally {
            m.endUpdate();
        }
    }
}
