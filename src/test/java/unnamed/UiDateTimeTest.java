package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;

import org.junit.Test;

/**
 * A date field of a page opens the date picker; the date chosen shows in the field and is sent with the
 * form. A time field's picker shows the value's time of day; the time chosen is put on the value's own date.
 */
public class UiDateTimeTest {
    @Test
    public void pickDateAndTime() throws Exception {
        Harness.startAtHome();
        UiKit.pages((session, url, params) -> params.containsKey("d") ? "<title>Got</title><p>d=" + params.get("d") + " t=" + params.get("t") + "</p>"
                : "<title>Date</title><form action=\"moapp:uitest:save\" method=post><input type=date name=d title=When value=1000000000000>"
                + "<input type=time name=t title=At value=1000000000000><input type=submit value=Save></form>");
        BrowserPage page = UiKit.open("form", "Date");
        TimeItem date = null;
        TimeItem time = null;
        for (int i = 0; i < page.items.size(); i++) {
            if (page.items.elementAt(i) instanceof TimeItem) {
                time = (TimeItem) page.items.elementAt(i);
                date = date == null ? time : date;
            }
        }
        // the date picker: the date picked keeps the value's time of day
        DateTimePicker picker = open(page, date);
        DateField field = (DateField) Harness.field(picker, "field");
        assertEquals(1000000000000L, field.getDate().getTime());
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2020, Calendar.FEBRUARY, 3);
        field.setDate(c.getTime());
        ok(page, picker);
        assertEquals("2020 Feb 3", Harness.field(date, "formattedValue"));
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(1000000000000L);
        day.set(2020, Calendar.FEBRUARY, 3);

        // the time picker: the value's hour and minute chosen in its lists; the time picked is put on the value's date
        picker = open(page, time);
        ChoiceGroup hour = (ChoiceGroup) Harness.field(picker, "hour");
        ChoiceGroup minute = (ChoiceGroup) Harness.field(picker, "minute");
        Calendar value = Calendar.getInstance();
        value.setTimeInMillis(1000000000000L);
        assertEquals(value.get(Calendar.HOUR_OF_DAY) + ":" + value.get(Calendar.MINUTE), hour.getSelectedIndex() + ":" + minute.getSelectedIndex());
        hour.setSelectedIndex(14, true);
        minute.setSelectedIndex(1, true);
        ok(page, picker);
        assertEquals("14:01:00", Harness.field(time, "formattedValue"));

        Harness.follow("Save");
        BrowserPage got = UiKit.page("Got");
        value.set(Calendar.HOUR_OF_DAY, 14);
        value.set(Calendar.MINUTE, 1);
        value.set(Calendar.SECOND, 0);
        value.set(Calendar.MILLISECOND, 0);
        assertEquals("d=" + day.getTimeInMillis() + " t=" + value.getTimeInMillis() + "\n", Harness.text(got));
    }

    /** The centre key on the page's field: its picker. */
    private static DateTimePicker open(BrowserPage page, TimeItem item) throws Exception {
        Harness.fire(page, item);
        Harness.waitFor("the picker", () -> Main.MORANGE.instance.display.getCurrent() instanceof DateTimePicker);
        return (DateTimePicker) Main.MORANGE.instance.display.getCurrent();
    }

    /** OK on the picker (its soft key hands the command to it), back on the page. */
    private static void ok(BrowserPage page, DateTimePicker picker) throws Exception {
        picker.commandAction((Command) Harness.field(picker, "okCommand"), picker);
        Harness.waitFor("the page again", () -> page.isCurrent());
    }
}
