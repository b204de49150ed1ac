package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Resend of a failed mail, and of one queued while offline, which logs in and sends it once. */
public class EmailResendTest {
    @Test
    public void resendFailedAndQueued() throws Exception {
        MailKit.start("alice", "alice@localhost");
        try (Harness.Peer carol = MailKit.peer("carol", "carol@localhost")) {
            write("dan@localhost", "Hello Dan");
            Harness.waitFor("the failure", () -> "1 Sending failed".equals(MailKit.sent()));
            MailKit.mail().addAccount("carol", "dan@localhost", "Dan");
            resend();
            Harness.waitFor("the resent mail delivered", () -> "1 Delivered".equals(MailKit.sent()));
            assertEquals("Hello Dan", MailKit.fetch(carol).getString((byte) 1));

            // alice logs in on another phone: this one is sent offline
            new Harness.Peer("alice", "alice1").close();
            Harness.waitFor("the kick notice", () -> "Your account is logged in from another place.".equals(Harness.message()));
            Harness.screen().releaseComponent();
            Harness.waitFor("the ended session's connection stopped", () -> Main.MORANGE.instance.connection.isStopped());
            write("carol@localhost", "Queued");
            Harness.waitFor("the mail pending", () -> "2 Pending Delivered".equals(MailKit.sent()));
            resend();
            Harness.waitFor("the queued mail delivered after login", () -> "2 Delivered Delivered".equals(MailKit.sent()));
            assertEquals("Queued", MailKit.fetch(carol).getString((byte) 1));
            assertEquals(0, MailKit.waiting(carol));
        }
    }

    static void write(String to, String subject) throws Exception {
        ListScreen.dispatchProtocol("mailto:" + to);
        Harness.waitFor("the composer", () -> Harness.screen() instanceof ComposeEmailScreen);
        ((LinkWidget) Harness.field(Harness.screen(), "subjectField")).setText(subject);
        Harness.command("Send");
    }

    /** Chooses Resend on the list's newest mail. */
    static void resend() throws Exception {
        EmailListScreen.getInstance().showOnDisplay();
        EmailListScreen.getInstance().selectItem(MailKit.inbox(0));
        Harness.command("Resend");
        assertEquals("Email resent.", Harness.message());
    }
}
