package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Push off leaves mail waiting behind "Get emails [n]"; the mail count caps the list. */
public class EmailSettingsTest {
    @Test
    public void pushOffAndMailCount() throws Exception {
        MailKit.start("alice", "alice@localhost");
        EmailScreen.getInstance().showOnDisplay();
        MailKit.click(EmailScreen.getInstance(), "Settings");
        Harness.waitFor("the settings", () -> Harness.screen() instanceof EmailSettings);
        EmailSettings settings = (EmailSettings) Harness.screen();
        MailKit.click(settings, "Push email");
        for (int i = 0; i < 3; i++) {
            MailKit.click(settings, "Emails to keep");
        }
        assertEquals("Off 10", ((ListRow) MailKit.find(settings, "Push email")).getStringProperty("rightSideText") + " "
                + ((ListRow) MailKit.find(settings, "Emails to keep")).getStringProperty("rightSideText"));

        try (Harness.Peer bob = MailKit.peer("bob", "bob@localhost")) {
            for (int i = 1; i <= 11; i++) {
                MailKit.send(bob, "bob@localhost", "alice@localhost", "Note " + i, "Text " + i);
            }
        }
        EmailListScreen.getInstance().showOnDisplay();
        Harness.waitFor("the waiting count", () -> menu().contains("Get emails [10]"));
        assertEquals(0, MailKit.inboxSize());
        Harness.command("Get emails [10]");
        Harness.waitFor("ten mails", () -> MailKit.inboxSize() == 10 && menu().contains("Get emails [1]"));
        Harness.command("Get emails [1]");
        Harness.waitFor("the oldest mail dropped", () -> MailKit.inbox(0).getString((byte) 1).equals("Note 11") && !menu().contains("Get emails"));
        assertEquals(10, MailKit.inboxSize());
        assertEquals("Note 2", MailKit.inbox(9).getString((byte) 1));
    }

    static String menu() {
        StringBuilder b = new StringBuilder();
        java.util.Vector items = Harness.screen().getMenuItems();
        for (int i = 0; items != null && i < items.size(); i++) {
            b.append(((javax.microedition.lcdui.Command) items.elementAt(i)).getLabel()).append(';');
        }
        return b.toString();
    }
}
