package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import Main.MORANGE;

/**
 * A home event's alert asks the host to vibrate and the audio player to play its sound, as the
 * settings say (vibration, audio alert, volume). MicroEmulator's Display.flashBacklight does nothing one can see.
 */
public class DeviceAlertsTest {
    private final List<String> asked = new Vector<>();

    @Test
    public void alertsFollowTheSettings() throws Exception {
        Harness.startAtHome();
        Field device = DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        device.set(null, record(Device.class, DeviceFactory.getDevice(), "vibrate"));
        MORANGE.instance.audioPlayer = record(SyncHandler.class, MORANGE.instance.audioPlayer, "notifyError");
        Harness.server.pages.put("settingstest:", (s, url, p) -> "<a href=\"$:VIBRATION\">Vibration</a><br/>"
                + "<a href=\"$:AUDIO_ALERT\">Audio alert</a><br/><a href=\"$:VOLUME\">Volume</a>");
        WebScreen.getInstance().openUrl("moapp:settingstest:Page", true);

        event(7, "[vibrate 1000, notifyError /home/alert.amr 100]");

        setting("Vibration");
        setting("Volume");
        Harness.choose(Harness.options(), 2);
        event(8, "[notifyError /home/alert.amr 60]");

        setting("Vibration");
        setting("Audio alert");
        event(9, "[vibrate 1000]");
        assertEquals("0 1 2", ConfigStore.loadConfig("ENABLE_AUDIO_ALERT") + " " + ConfigStore.loadConfig("ENABLE_VIBRATION")
                + " " + ConfigStore.loadConfig("VOLUME"));
    }

    /** Follows a link of the settings page once it shows (a toggle's page shows again). */
    private static void setting(String link) throws Exception {
        Harness.waitFor("the settings page", () -> Harness.screen() instanceof BrowserPage && Harness.message() == null
                && Harness.text((ListScreen) Harness.screen()).contains("Audio alert"));
        Harness.follow(link);
    }

    /** A home event with an alert from the server; the calls the alert makes. */
    private void event(int row, String expected) throws Exception {
        Field last = MORANGE.class.getDeclaredField("lastAlertTime");
        last.setAccessible(true);
        last.setLong(MORANGE.instance, 0); // alerts come at most every 10 s: as if that time had passed
        asked.clear();
        Harness.server.addEvent("alice", row, "Event " + row, "Something happened", true);
        Harness.waitFor("the alert", () -> last.getLong(MORANGE.instance) != 0);
        assertEquals(expected, asked.toString());
    }

    /** target behind a proxy that notes calls of the method named (with their arguments). */
    @SuppressWarnings("unchecked")
    private <T> T record(Class<T> type, T target, String method) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            if (m.getName().equals(method)) {
                StringBuilder b = new StringBuilder(method);
                for (Object a : args) {
                    b.append(' ').append(a);
                }
                asked.add(b.toString());
            }
            return m.invoke(target, args);
        });
    }
}
