package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

import standin.StatsService;
import standin.device.SmsLog;

/** Call a contact (tel: to the platform), SMS it, and SMS from a page with the report to the server; the page then shows again. */
public class ContactsCallSmsTest {
    @Test
    public void callAndSms() throws Exception {
        List<String> platform = new Vector<>();
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> platform.add(text));
        ContactsKit.open("No");
        ContactsKit.add("Zed Zulu", "", "+155501");
        ContactsKit.fire("Zed Zulu");
        Harness.waitFor("the contact", () -> Harness.screen() instanceof ContactScreen);
        Harness.fire((ListScreen) Harness.screen(), ContactsKit.row("Call mobile"));
        Harness.waitFor("the call", () -> platform.toString().contains("following URL: tel:+155501"));

        Harness.fire((ListScreen) Harness.screen(), ContactsKit.row("Send SMS"));
        send("Send SMS to +155501", null, "Hello Zed");
        assertEquals("+155501: Hello Zed", last());

        Harness.server.pages.put("smstest:", (s, url, p) -> "<a href=\"sms:5550100;Hello from the page;-- alice;1\">SMS</a><br/>"
                + "<a href=\"sms:5550111;Plain text\">Plain</a>");
        WebScreen.getInstance().openUrl("moapp:smstest:Page", true);
        Harness.waitFor("the page", () -> Harness.screen() instanceof BrowserPage && Harness.text((ListScreen) Harness.screen()).contains("SMS"));
        Harness.follow("SMS");
        send("Send SMS to 5550100", "Hello from the page", null);
        assertEquals("5550100: Hello from the page -- alice", last());
        StatsService stats = (StatsService) Harness.server.services.get(StatsService.TYPE);
        Harness.waitFor("the report", () -> stats.reports.toString().contains("alice report 3 [5550100, Hello from the page -- alice, sent"));
        // the page comes back with its link, which the centre key follows again
        Harness.waitFor("the page back", () -> Harness.message() == null && Harness.text((ListScreen) Harness.screen()).contains("SMS"));
        Harness.follow("SMS");
        Harness.waitFor("the SMS box again", () -> Main.MORANGE.instance.display.getCurrent() instanceof EditorTextBox);

        // that box dismissed, the next SMS, which asks for no report, is not reported
        Harness.command("Back");
        Harness.waitFor("the page once more", () -> !(Main.MORANGE.instance.display.getCurrent() instanceof EditorTextBox));
        Harness.follow("Plain");
        send("Send SMS to 5550111", "Plain text", null);
        Harness.waitFor("the page after it", () -> Harness.message() == null);
        Harness.follow("SMS");
        send("Send SMS to 5550100", "Hello from the page", null);
        Harness.waitFor("the next report", () -> stats.reports.toString().split("report 3").length > 2);
        assertFalse(stats.reports.toString(), stats.reports.toString().contains("5550111"));
    }

    /** Checks and fills the SMS text box, sends, and waits for "SMS sent". */
    private static void send(String title, String text, String typed) throws Exception {
        Harness.waitFor("the SMS box", () -> Main.MORANGE.instance.display.getCurrent() instanceof EditorTextBox);
        EditorTextBox box = (EditorTextBox) Main.MORANGE.instance.display.getCurrent();
        assertEquals(title, box.getTitle());
        assertEquals(text == null ? "" : text, box.getString());
        if (typed != null) {
            box.setString(typed);
        }
        int before = SmsLog.sent().size();
        box.commandAction(box.okCommand, box);
        Harness.waitFor("SMS sent", () -> SmsLog.sent().size() > before && String.valueOf(Harness.message()).startsWith("SMS sent to"));
        assertTrue(Harness.message(), Harness.message().endsWith(title.substring("Send SMS to ".length()) + "."));
    }

    private static String last() {
        List<SmsLog.Sms> sent = SmsLog.sent();
        return sent.get(sent.size() - 1).to + ": " + sent.get(sent.size() - 1).text;
    }
}
