package unnamed;

import static org.junit.Assert.assertFalse;

import Main.MORANGE;

import org.junit.Test;

/** The maintenance kick logs out and counts down the five minutes to its automatic login (not awaited here). */
public class CoreMaintenanceKickTest {
    private static final String TEXT = "System is under maintenance. Will automatically login again soon.";

    private static int secondsLeft() {
        String m = Harness.message();
        return m != null && m.startsWith(TEXT + " (") ? Integer.parseInt(m.substring(TEXT.length() + 2, m.length() - 1)) : -1;
    }

    @Test
    public void maintenanceCountdown() throws Exception {
        Harness.startAtHome();
        Harness.server.setMaintenance(true);
        Harness.waitFor("the countdown", () -> secondsLeft() > 290);
        int first = secondsLeft();
        assertFalse(MORANGE.instance.isConnected());
        Harness.waitFor("the countdown to go on", () -> secondsLeft() > 0 && secondsLeft() < first);
    }
}
