package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Reply, Reply all and Forward (with the attachment) of a mail bob sent to alice and carol;
 * Forward of one's own sent mail quotes it in the body, painted whole, from the sending address.
 */
public class EmailReplyTest {
    @Test
    public void replyReplyAllForward() throws Exception {
        Harness.serve().users.setPaid("alice"); // forwarding the attachment is for paid accounts
        MailKit.start("alice", "alice@localhost");
        FilesKit.space("bob", "plan.txt", "Day 1: hills".getBytes("UTF-8"));
        try (Harness.Peer bob = MailKit.peer("bob", "bob@localhost"); Harness.Peer carol = MailKit.peer("carol", "carol@localhost")) {
            MailKit.send(bob, "bob@localhost", "alice@localhost", "Trip", "Are you in?", "bob/plan.txt");
            Harness.waitFor("the mail", () -> MailKit.inboxSize() == 1);
            Email original = MailKit.inbox(0);

            answer(original, "Reply", "I am in.");
            Email sent = MailKit.inbox(0);
            Email reply = MailKit.fetch(bob);
            assertEquals("Re: Trip alice@localhost", reply.getString((byte) 1) + " " + reply.getReplyAddress());
            assertTrue(reply.body.text, reply.body.text.startsWith("I am in.") && reply.body.text.contains("--- Original Message ---")
                    && reply.body.text.contains("Are you in?"));
            assertEquals("Replied", original.getStatusText());

            answer(original, "Reply all", "All of us.");
            assertEquals("bob@localhost,alice@localhost", MailKit.fetch(bob).getToText());

            answer(original, "Forward", "Look.");
            Email forwarded = MailKit.fetch(carol);
            assertEquals("Fw: Trip plan.txt", forwarded.getString((byte) 1) + " " + ((EmailAttachment) forwarded.attachments.elementAt(0)).getString((byte) 1));
            assertEquals("Day 1: hills", new String(((standin.FileService) Harness.server.services.get(standin.FileService.TYPE))
                    .read("carol", ((EmailAttachment) forwarded.attachments.elementAt(0)).getString((byte) 0)), "UTF-8"));

            answer(sent, "Forward", null);
            String quoted = MailKit.fetch(carol).body.text;
            assertTrue(quoted, quoted.startsWith("\n--- Original Message ---\nFrom: alice@localhost\nTo: bob@localhost\n")
                    && quoted.contains("I am in."));
        }
    }

    /** Opens the mail, chooses the command, writes the text if any (and carol as the forward's recipient), sends. */
    static void answer(Email mail, String command, String text) throws Exception {
        EmailListScreen.getInstance().showOnDisplay();
        Harness.fire(EmailListScreen.getInstance(), mail);
        Harness.waitFor("the mail shown", () -> Harness.screen() instanceof DisplayEmail);
        Harness.command(command);
        if (command.equals("Forward")) {
            Harness.waitFor("the contact picker", () -> Harness.screen() instanceof ContactsList);
            Harness.command("Back");
        }
        Harness.waitFor("the composer", () -> Harness.screen() instanceof ComposeEmailScreen);
        ComposeEmailScreen c = (ComposeEmailScreen) Harness.screen();
        UiKit.shot(); // painted as shown: a widget's paint that fails is logged
        assertFalse(Harness.text(Main.MORANGE.instance.log), Harness.text(Main.MORANGE.instance.log).contains("SIDP"));
        if (command.equals("Forward")) {
            ((LinkWidget) Harness.field(c, "toField")).setText("carol@localhost");
        }
        if (text != null) {
            ((LinkWidget) Harness.field(c, "bodyField")).setText(text);
        }
        String before = MailKit.sent();
        Harness.command("Send");
        Harness.waitFor("the answer delivered", () -> MailKit.sent().equals((before.charAt(0) - '0' + 1) + before.substring(1) + " Delivered"));
    }
}
