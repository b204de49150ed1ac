package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mail bob sends arrives pushed: the home row, the inbox, and the pop-up alert over another screen. */
public class EmailReceiveTest {
    @Test
    public void mailArrivesWithAlerts() throws Exception {
        MailKit.start("alice", "alice@localhost", "DefaultShowPopupAlert: 1");
        ListScreen home = (ListScreen) Harness.screen();
        try (Harness.Peer bob = MailKit.peer("bob", "bob@localhost")) {
            assertEquals(0, MailKit.send(bob, "bob@localhost", "alice@localhost", "Lunch", "At noon?"));
            Harness.waitFor("the home row", () -> MailKit.find(home, "You have new email.") != null);
            MailKit.click(home, "You have new email.");
            Harness.waitFor("the inbox", () -> Harness.screen() instanceof EmailListScreen && MailKit.inboxSize() > 0);
            assertEquals("Lunch", MailKit.inbox(0).getString((byte) 1));
            assertEquals("bob<bob@localhost>", MailKit.inbox(0).getText(0));

            EmailScreen.getInstance().showOnDisplay();
            assertEquals(0, MailKit.send(bob, "bob@localhost", "alice@localhost", "Dinner", "At eight?"));
            Harness.waitFor("the pop-up", () -> Harness.message() != null);
            assertTrue(Harness.message(), Harness.message().contains("Dinner"));
            Harness.command("Open");
            Harness.waitFor("the mail", () -> Harness.screen() instanceof DisplayEmail);
            assertTrue(Harness.text((ListScreen) Harness.screen()).contains("At eight?"));
        }
    }
}
