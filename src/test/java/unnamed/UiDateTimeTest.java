package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import javax.microedition.lcdui.DateField;

import org.junit.Test;

/** Issue 5, job 8: a date field of a page opens the date picker; the date chosen shows in the field and is sent with the form. */
public class UiDateTimeTest {
    @Test
    public void pickDate() throws Exception {
        Harness.startAtHome();
        UiKit.pages((session, url, params) -> params.containsKey("d") ? "<title>Got</title><p>d=" + params.get("d") + "</p>"
                : "<title>Date</title><form action=\"moapp:uitest:save\" method=post><input type=date name=d title=When value=1000000000000>"
                + "<input type=submit value=Save></form>");
        BrowserPage page = UiKit.open("form", "Date");
        TimeItem date = null;
        for (int i = 0; i < page.items.size(); i++) {
            if (page.items.elementAt(i) instanceof TimeItem) {
                date = (TimeItem) page.items.elementAt(i);
            }
        }
        page.selectItem(date);
        UiKit.keys(UiKit.FIRE);
        Harness.waitFor("the date picker", () -> Main.MORANGE.instance.display.getCurrent() instanceof DateTimePicker);
        DateTimePicker picker = (DateTimePicker) Main.MORANGE.instance.display.getCurrent();
        DateField field = (DateField) Harness.field(picker, "field");
        assertEquals(1000000000000L, field.getDate().getTime());
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2020, Calendar.FEBRUARY, 3);
        field.setDate(c.getTime());
        picker.commandAction((javax.microedition.lcdui.Command) Harness.field(picker, "okCommand"), picker);
        Harness.waitFor("the page again", () -> page.isCurrent());
        assertEquals("2020 Feb 3", Harness.field(date, "formattedValue"));

        Harness.follow("Save");
        BrowserPage got = UiKit.page("Got");
        assertEquals("d=" + field.getDate().getTime() + "\n", Harness.text(got));
    }
}
