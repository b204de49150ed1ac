package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pushed alerts show in the banner below the title; # opens the Alerts list with their times; choosing one opens it. */
public class UiAlertsTest {
    static String banner() throws Exception {
        java.lang.reflect.Method current = AlertPanel.class.getDeclaredMethod("getCurrentAlert");
        current.setAccessible(true);
        AlertSource alert = (AlertSource) current.invoke(AlertPanel.getInstance());
        return alert == null ? null : alert.getLabel();
    }

    @Test
    public void alerts() throws Exception {
        Harness.startAtHome();
        UiKit.pages((session, url, params) -> {
            String name = url.substring(url.lastIndexOf(':') + 1);
            return "<title>" + name + "</title><meta name=\"push\" content=\"" + name + "\"/><p>Page " + name + "</p>";
        });
        BaseScreen home = Harness.screen();
        for (String port : new String[] {"p1", "p2"}) {
            UiKit.open(port, port);
            UiKit.keys(UiKit.SOFT_RIGHT);
            Harness.waitFor("home", () -> home.isCurrent());
        }
        int below = BaseScreen.getRowHeight() + 2;
        int plain = UiKit.pixel(UiKit.shot(), BaseScreen.screenWidth - 8, below);
        standin.WebService web = (standin.WebService) Harness.server.services.get(standin.WebService.TYPE);
        assertTrue(web.push("alice", "p1", "First", "moapp:uitest:t1"));
        Harness.waitFor("the banner", () -> "First".equals(banner()));
        assertNotEquals("the banner is drawn below the title", plain, UiKit.pixel(UiKit.shot(), BaseScreen.screenWidth - 8, below));
        assertTrue(web.push("alice", "p2", "Second", "moapp:uitest:t2"));
        Harness.waitFor("the second alert", () -> "Second".equals(banner()));
        Harness.waitFor("the banner to sum them up", () -> "2 alerts".equals(banner()));

        UiKit.keys('#');
        Harness.waitFor("the alerts list", () -> Harness.screen() == AlertPanel.getInstance());
        AlertPanel list = AlertPanel.getInstance();
        UiKit.settle(list);
        assertEquals(2, list.items.size());
        for (int i = 0; i < 2; i++) {
            TimedItem row = (TimedItem) list.items.elementAt(i);
            assertEquals(i == 0 ? "Second" : "First", row.getLabel());
            assertTrue(row.timeText, row.timeText.matches("\\d\\d?:\\d\\d"));
        }
        UiKit.keys(UiKit.FIRE);
        UiKit.page("t2");
        assertEquals(1, list.items.size());
        assertEquals("First", banner());
    }
}
