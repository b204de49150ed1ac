package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** The home menu, and the event rows that the server's notifications add, replace and remove (two at once). */
public class CoreHomeEventsTest {
    private static String home() {
        return Harness.text(HomePortal.getInstance().getHomePage());
    }

    @Test
    public void homeMenuAndEvents() throws Exception {
        Harness.startAtHome("DefaultShowPopupAlert: 1");
        Vector menu = Harness.screen().getMenuItems();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            labels.append(((Command) menu.elementAt(i)).getLabel()).append(';');
        }
        assertTrue(labels.toString(), labels.toString().matches("(?s).*Refresh;.*Settings;.*Logout;.*Exit;.*"));

        assertTrue(Harness.server.addEvent("alice", 7, "New email", "From bob: lunch?", false));
        Harness.waitFor("the event row", () -> home().contains("New email From bob: lunch?"));
        Harness.server.addEvent("alice", 7, "New email", "From bob: lunch at one", false);
        Harness.waitFor("the replaced row", () -> home().contains("From bob: lunch at one") && !home().contains("lunch?"));
        assertTrue(home().indexOf("From bob") < home().indexOf("No more events"));
        // the portal page lists the events it was sent: a Refresh keeps the row, and the row is still the event's
        Widget anchor = Harness.item(HomePortal.getInstance().getHomePage(), "No more events");
        Harness.command("Refresh");
        Harness.waitFor("the page reloaded", () -> Harness.item(HomePortal.getInstance().getHomePage(), "No more events") != anchor);
        assertTrue(home(), home().indexOf("From bob: lunch at one") >= 0 && home().indexOf("From bob") < home().indexOf("No more events"));
        assertTrue(Harness.server.removeEvent("alice", 7));
        Harness.waitFor("the row to go", () -> !home().contains("From bob"));

        // away from home (reading a server message), an alert event pops up over the screen (popup alerts on)
        Harness.server.sysinfo("alice", "Notice", "Read me");
        Harness.waitFor("the message screen", () -> "Notice".equals(Harness.screen().getTitle()));
        Harness.server.addEvent("alice", 8, "Chat", "carol says hi", true);
        Harness.waitFor("the popup", () -> "Chat\ncarol says hi".equals(Harness.message()));
        assertTrue(home().contains("Chat carol says hi"));

        // two alert events in one notice (as Server.addEvent writes one): both rows are added
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream o = new java.io.DataOutputStream(b);
        o.write(new byte[] {101, 0, 0, 2});
        for (int row = 11; row <= 12; row++) {
            byte[] text = ("Event " + row).getBytes("UTF-8");
            o.write(new byte[] {103, 3, 23, 0, 4, 0, 0, 0, (byte) row, 24, 0, 4, 0, 0, 0, 1, 3, 0, (byte) text.length});
            o.write(text);
        }
        Harness.server.session("alice").send(0x1e, 0, "", b.toByteArray());
        Harness.waitFor("both rows", () -> home().contains("Event 11") && home().contains("Event 12"));
    }
}
