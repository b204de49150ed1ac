package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import Main.MORANGE;

import org.junit.Test;

/**
 * The settings page's "$:" rows, toggled and chosen in one run, show the same in the next; and the
 * settings screen ("All settings") with a row per module. The page shows its rows again after each change;
 * also after a choice for a row below the first screen (the page scrolled).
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

    /** Waits for the settings page with all its rows. */
    static void settings() throws Exception {
        Harness.waitFor("the settings page", () -> Harness.screen() instanceof BrowserPage && !((BrowserPage) Harness.screen()).tab.isLoading()
                && Harness.message() == null && java.util.stream.Stream.concat(java.util.Arrays.stream(TOGGLES), java.util.stream.Stream.of(
                        "Auto login for me", "Clock", "Camera")).allMatch(Harness.text((ListScreen) Harness.screen())::contains));
    }

    /** Moves the focus to the row with the Up and Down keys (the page scrolls with it) and presses the centre key. */
    static void keyTo(String row) throws Exception {
        Harness.steady();
        ListScreen page = (ListScreen) Harness.screen();
        Widget w = Harness.item(page, row);
        UiKit.settle(page);
        Harness.focusWithKeys(page, page.items.indexOf(w));
        UiKit.keys(UiKit.FIRE);
    }

    /**
     * The lines of the canvas as shown that hold dark (text) pixels: a row's few on one row alone, more than two rows' on
     * a page painted whole (with the largest font and the page at its top, five rows of dark text show below the links).
     */
    static int inkLines() throws Exception {
        int[] shot = UiKit.shot();
        int lines = 0;
        for (int y = 0; y < BaseScreen.screenHeight; y++) {
            for (int x = 0; x < BaseScreen.screenWidth; x++) {
                int p = UiKit.pixel(shot, x, y);
                if ((p >> 16) < 0x60 && (p >> 8 & 0xFF) < 0x60 && (p & 0xFF) < 0x60) {
                    lines++;
                    break;
                }
            }
        }
        return lines;
    }

    /** The first run: changes every setting from the settings page as a person does, and notes what the rows then show. */
    public static void main(String[] args) {
        Harness.firstRunMain(args, () -> {
            Harness.startAtHome();
            assertEquals("the descriptor's user logs in by itself", "\u2713", MORANGE.instance.getVariableValue("$:AUTO_LOGIN"));
            String before = values();
            Harness.command("Settings");
            settings();
            ListScreen page = (ListScreen) Harness.screen();
            for (int i = 0; i < TOGGLES.length + CHOICES.length; i++) {
                String row = i < TOGGLES.length ? TOGGLES[i] : (String) CHOICES[i - TOGGLES.length][0];
                assertEquals(row, "$:" + KEYS[i], Harness.item(page, row).getUrl());
            }
            // each row followed with the centre key; after a toggle, or OK in a row's options, the page shows all its rows
            for (String toggle : TOGGLES) {
                Harness.follow(toggle);
                settings();
            }
            for (Object[] choice : CHOICES) {
                keyTo((String) choice[0]); // Camera is below the first screen: the page scrolls to it
                ListScreen options = Harness.options();
                Harness.pause(1500); // read as a person does: what the page does meanwhile is done before the choice
                Harness.choose(options, (Integer) choice[1]);
                settings();
                Harness.waitFor("the page's rows painted, not only the focused one", () -> inkLines() > 2 * BaseScreen.getRowHeight());
            }
            Harness.follow("Clock");
            ListScreen clock = Harness.options();
            Harness.choose(clock, clock.items.indexOf(Harness.item(clock, TimeFormatter.formatTime(GeneralSettings.clockTime + 3600000)))); // an hour on
            settings();
            String after = values();
            for (int i = 0; i <= KEYS.length; i++) {
                if (before.split("\n")[i].equals(after.split("\n")[i])) {
                    throw new AssertionError("unchanged: " + after.split("\n")[i]);
                }
            }
            Files.write(new File(Harness.home, "settings.txt").toPath(), after.getBytes("UTF-8"));
            // and Back leaves the page
            UiKit.keys(UiKit.SOFT_RIGHT);
            Harness.waitFor("the home page", () -> HomePortal.getInstance().getHomePage().isCurrent());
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
