package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import Main.MORANGE;

import org.junit.Test;

/**
 * Issue 4, job 8: the settings page's "$:" rows, toggled and chosen in one run, show the same in the next; and the
 * settings screen ("All settings") with a row per module.
 */
public class CoreSettingsRestartTest {
    static final String[] TOGGLES = {"Alert - Vibration", "Alert - Audio", "Alert - Popup", "Alert - Flash backlight",
        "Alert - Activate app.", "Connection type"};
    /** Rows with a choice, and the option chosen. */
    static final Object[][] CHOICES = {{"Sound volume", 1}, {"Font size", 2}, {"Image quality", 0}, {"Camera", 1}};
    static final String[] KEYS = {"VIBRATION", "AUDIO_ALERT", "POPUP_ALERT", "FLASH_BACKLIGHT", "BRING_TO_FOREGROUND",
        "CONNECTION", "VOLUME", "FONT_SIZE", "IMAGE_QUALITY", "CAMERA_RESOLUTION"};

    /** What the rows show, and the clock's offset. */
    static String values() {
        StringBuilder b = new StringBuilder();
        for (String key : KEYS) {
            b.append(key).append('=').append(MORANGE.instance.getVariableValue("$:" + key)).append('\n');
        }
        return b.append("clock offset=").append(TimeFormatter.getTimeZoneOffset()).toString();
    }

    static void settings() throws Exception {
        Harness.waitFor("the settings page", () -> Harness.screen() instanceof BrowserPage && !((BrowserPage) Harness.screen()).tab.isLoading()
                && Harness.text((ListScreen) Harness.screen()).contains("Alert - Popup") && Harness.message() == null);
    }

    /** The first run: changes every setting from the settings page and notes what the rows then show. */
    public static void main(String[] args) {
        Harness.firstRunMain(args, () -> {
            Harness.startAtHome();
            String before = values();
            Harness.command("Settings");
            settings();
            // each row links its "$:" name; its link is dispatched as following the row does (one at a time: a
            // page reload racing the next change can leave the page empty, see the closing note)
            ListScreen page = (ListScreen) Harness.screen();
            for (int i = 0; i < TOGGLES.length + CHOICES.length; i++) {
                String row = i < TOGGLES.length ? TOGGLES[i] : (String) CHOICES[i - TOGGLES.length][0];
                assertEquals(row, "$:" + KEYS[i], Harness.item(page, row).getUrl());
            }
            for (int i = 0; i < TOGGLES.length; i++) {
                ListScreen.dispatchProtocol("$:" + KEYS[i]);
            }
            for (int i = 0; i < CHOICES.length; i++) {
                ListScreen.dispatchProtocol("$:" + KEYS[TOGGLES.length + i]);
                Harness.options().selectIndex((Integer) CHOICES[i][1]);
                Harness.command("OK");
            }
            ListScreen.dispatchProtocol("$:CLOCK");
            ListScreen clock = Harness.options();
            clock.selectItem(Harness.item(clock, TimeFormatter.formatTime(GeneralSettings.clockTime + 3600000))); // an hour on
            Harness.command("OK");
            String after = values();
            for (int i = 0; i <= KEYS.length; i++) {
                if (before.split("\n")[i].equals(after.split("\n")[i])) {
                    throw new AssertionError("unchanged: " + after.split("\n")[i]);
                }
            }
            Files.write(new File(Harness.home, "settings.txt").toPath(), after.getBytes("UTF-8"));
            return null;
        });
    }

    @Test
    public void settingsKeptAcrossRestart() throws Exception {
        Harness.firstRun(CoreSettingsRestartTest.class);
        Harness.startAtHome();
        assertEquals(new String(Files.readAllBytes(new File(Harness.home, "settings.txt").toPath()), "UTF-8"), values());

        // the settings screen: a row per module, opening that module's settings
        Harness.command("Settings");
        settings();
        Harness.follow("All settings");
        Harness.waitFor("the settings screen", () -> Harness.screen() == SettingsScreen.instance);
        StringBuilder modules = new StringBuilder();
        ListRow email = null;
        for (Object item : SettingsScreen.instance.items) {
            if (item instanceof ListRow) {
                String name = ((TextItem) Harness.field(item, "firstLine")).text;
                modules.append(name).append(';');
                email = "Email".equals(name) ? (ListRow) item : email;
            }
        }
        assertEquals("Chat;Email;", modules.toString());
        SettingsScreen.instance.selectItem(email);
        Harness.command("Open");
        Harness.waitFor("the email settings", () -> "Email Settings".equals(Harness.screen().getTitle()));
    }
}
