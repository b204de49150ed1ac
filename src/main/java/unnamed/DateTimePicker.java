package unnamed;

import Main.MORANGE;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A native form with one date field to pick a date (format 1), a time (2) or both (3).
 * OK hands the chosen time to the DateCallback, Back leaves it; both return to the
 * screen that was shown before.
 */
public final class DateTimePicker extends Form implements CommandListener {
	private final DateField field;
	private final Command okCommand;
	private final Command backCommand;
	private DateCallback callback;
	private Displayable returnScreen;
	private long value;

	public DateTimePicker(String label, int format) {
		super(TextUtil.nullToEmpty(label));
		field = new DateField(null, format == 2 ? DateField.TIME : (format == 3 ? DateField.DATE_TIME : DateField.DATE));
		append(field);
		okCommand = new Command(Strings.get("OK"), Command.OK, 0);
		backCommand = new Command(Strings.get("Back"), Command.BACK, 1);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/** Shows the picker with the given time (0 = now). */
	public final void show(long timestamp, DateCallback callback) {
		this.callback = callback;
		value = timestamp == 0 ? System.currentTimeMillis() : timestamp;
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(value));
		if (field.getInputMode() == DateField.TIME) {
			// a TIME field holds the time of day on 1 January 1970
			c.set(Calendar.YEAR, 1970);
			c.set(Calendar.MONTH, Calendar.JANUARY);
			c.set(Calendar.DAY_OF_MONTH, 1);
		}
		field.setDate(c.getTime());
		returnScreen = MORANGE.instance.display.getCurrent();
		MORANGE.instance.display.setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c != okCommand && c != backCommand) {
			return;
		}
		if (returnScreen != null) {
			MORANGE.instance.display.setCurrent(returnScreen);
		}
		returnScreen = null;
		Date date = field.getDate();
		DateCallback cb = callback;
		callback = null;
		if (c == okCommand && date != null && cb != null) {
			if (field.getInputMode() == DateField.TIME) {
				// the picked time of day on the value's own date
				Calendar picked = Calendar.getInstance();
				picked.setTime(date);
				Calendar day = Calendar.getInstance();
				day.setTime(new Date(value));
				day.set(Calendar.HOUR_OF_DAY, picked.get(Calendar.HOUR_OF_DAY));
				day.set(Calendar.MINUTE, picked.get(Calendar.MINUTE));
				day.set(Calendar.SECOND, picked.get(Calendar.SECOND));
				day.set(Calendar.MILLISECOND, picked.get(Calendar.MILLISECOND));
				date = day.getTime();
			}
			cb.updateTimestamp(date.getTime());
		}
	}
}
