/*
 * Builds the general-settings list and the choice fields behind several of its rows: each row
 * carries a "$:" key as its URL, and paired static methods first create a ChoiceField preset from
 * current state, then apply the user's selectedIndex back. Font size and volume are saved through
 * ConfigStore after applying, and font size also refreshes ImageCache and reloads the style. The
 * clock pair shares the static clockTime, so createClockChoice must run before applyClock for the
 * same field.
 */
package unnamed;

import Main.MORANGE;

public final class GeneralSettings
extends ListScreen {
    /**
     * Labels indexed by ImageCache.fontSizeIndex, which is both the preset of the created field
     * and the value applyFontSize stores.
     */
    public static final String[] fontSizeLabels = new String[]{"1 - .", "2 - o", "3 - O"};
    /**
     * Set by createClockChoice and read again by applyClock to locate which option stood for the
     * current time when the list was built.
     */
    public static long clockTime;

    public GeneralSettings() {
        super(Strings.get("General Settings"), null, false);
        ((ListRow) this.appendItem(new ListRow(this, Strings.get("Auto login for me"), null, null, "$:AUTO_LOGIN", 1, null, null)).setUrl("$:AUTO_LOGIN")).addFlags(256);
        this.appendItem(new ListRow(this, Strings.get("Connection type"), null, null, "$:CONNECTION", 1, null, null)).setUrl("$:CONNECTION");
        this.appendItem(new ListRow(this, Strings.get("Sound volume"), null, null, "$:VOLUME", 1, null, null)).setUrl("$:VOLUME");
        this.appendItem(new ListRow(this, Strings.get("Clock"), null, null, "$:CLOCK", 1, null, null)).setUrl("$:CLOCK");
        this.appendItem(new ListRow(this, Strings.get("Font size"), null, null, "$:FONT_SIZE", 1, null, null)).setUrl("$:FONT_SIZE");
        this.appendItem(new ListRow(this, Strings.get("Image quality"), null, null, "$:IMAGE_QUALITY", 1, null, null)).setUrl("$:IMAGE_QUALITY");
        ((ListRow) this.appendItem(new ListRow(this, Strings.get("Alert - Audio"), null, null, "$:AUDIO_ALERT", 1, null, null)).setUrl("$:AUDIO_ALERT")).addFlags(256);
        ((ListRow) this.appendItem(new ListRow(this, Strings.get("Alert - Vibration"), null, null, "$:VIBRATION", 1, null, null)).setUrl("$:VIBRATION")).addFlags(256);
        ((ListRow) this.appendItem(new ListRow(this, Strings.get("Alert - Flash backlight"), null, null, "$:FLASH_BACKLIGHT", 1, null, null)).setUrl("$:FLASH_BACKLIGHT")).addFlags(256);
        ((ListRow) this.appendItem(new ListRow(this, Strings.get("Alert - Activate app."), null, null, "$:BRING_TO_FOREGROUND", 1, null, null)).setUrl("$:BRING_TO_FOREGROUND")).addFlags(256);
        this.appendItem(new ListRow(this, Strings.get("Camera"), null, null, "$:CAMERA_RESOLUTION", 1, null, null)).setUrl("$:CAMERA_RESOLUTION");
    }

    public static ChoiceField createFontSizeChoice() {
        return new ChoiceField(null, Strings.get("Font Size"), null, fontSizeLabels, null, ImageCache.fontSizeIndex);
    }

    public static void applyFontSize(ChoiceField choiceField) {
        // The index is saved as a decimal string under FONT_SIZE_IDX, then the image cache and
        // screen style are reloaded so the new size takes effect.
        ImageCache.fontSizeIndex = choiceField.selectedIndex;
        ConfigStore.saveConfig("FONT_SIZE_IDX", String.valueOf(ImageCache.fontSizeIndex));
        ImageCache.refresh();
        BaseScreen.loadStyle();
    }

    public static ChoiceField createVolumeChoice() {
        // Each volume label is translated through Strings.get, and the preset is the running
        // instance's volumeIndex.
        String[] labels = new String[MORANGE.volumeLabels.length];
        int i = 0;
        while (i < labels.length) {
            labels[i] = Strings.get(MORANGE.volumeLabels[i]);
            ++i;
        }
        return new ChoiceField(null, Strings.get("Sound Volume"), null, labels, null, MORANGE.instance.volumeIndex);
    }

    public static void applyVolume(ChoiceField choiceField) {
        MORANGE.instance.volumeIndex = choiceField.selectedIndex;
        ConfigStore.saveConfig("VOLUME", String.valueOf(MORANGE.instance.volumeIndex));
    }

    public static ChoiceField createClockChoice() {
        clockTime = System.currentTimeMillis();
        String current = TimeFormatter.formatTime(clockTime);
        String[] times = new String[48];
        // The text after the first three characters of the formatted time is parsed as minutes and
        // converted to ms, e.g. 25 gives 1,500,000.
        int time = Integer.parseInt(current.substring(3)) * 60 * 1000;
        // 48 entries in half-hour steps
        int i = 0;
        while (i < times.length) {
            // The time zone offset is subtracted before formatting, and each step adds 1,800,000
            // ms (30 minutes), so the 48 options span 24 hours.
            times[i] = TimeFormatter.formatTime(time - TimeFormatter.getTimeZoneOffset());
            time += 1800000;
            ++i;
        }
        // Preselects the option whose text equals the formatted current time.
        int selected = StreamUtil.indexOfObject(times, current);
        return new ChoiceField(null, Strings.get("Set clock"), null, times, null, selected);
    }

    public static void applyClock(ChoiceField choiceField) {
        int current = StreamUtil.indexOfObject(choiceField.options, TimeFormatter.formatTime(clockTime - (long)TimeFormatter.getTimeZoneOffset()));
        // The shift is the index distance in half hours: current at 10 and selected 13 gives 3 *
        // 1,800,000 = 5,400,000 ms, stored as the new time zone offset before the clock is
        // updated.
        int offset = (choiceField.selectedIndex - current) * 30 * 60000;
        TimeFormatter.setTimeZoneOffset(offset);
        MORANGE.instance.updateClock();
    }
}
