package unnamed;

import Main.MORANGE;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A native form to pick a date (format 1), a time of day (2) or both (3): a date field for the date, an hour and a
 * minute list for the time (the host's DateField keeps a time picked in it apart from its date, and getDate never
 * returns it). OK puts what was picked on the value's own date and time and hands it to the DateCallback, Back
 * leaves it; both return to the screen that was shown before.
 */
public final class DateTimePicker extends Form implements CommandListener {
	private final DateField field;
	private final ChoiceGroup hour;
	private final ChoiceGroup minute;
	private final Command okCommand;
	private final Command backCommand;
	private DateCallback callback;
	private Displayable returnScreen;
	private long value;

	public DateTimePicker(String label, int format) {
		super(TextUtil.nullToEmpty(label));
		field = format == 2 ? null : new DateField(null, DateField.DATE);
		hour = format == 1 ? null : new ChoiceGroup(Strings.get("Hour"), Choice.POPUP, numbers(24), null);
		minute = format == 1 ? null : new ChoiceGroup(Strings.get("Minute"), Choice.POPUP, numbers(60), null);
		if (field != null) {
			append(field);
		}
		if (hour != null) {
			append(hour);
			append(minute);
		}
		okCommand = new Command(Strings.get("OK"), Command.OK, 0);
		backCommand = new Command(Strings.get("Back"), Command.BACK, 1);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	private static String[] numbers(int count) {
		String[] numbers = new String[count];
		for (int i = 0; i < count; i++) {
			numbers[i] = (i < 10 ? "0" : "") + i;
		}
		return numbers;
	}

	/** Shows the picker with the given time (0 = now). */
	public final void show(long timestamp, DateCallback callback) {
		this.callback = callback;
		value = timestamp == 0 ? System.currentTimeMillis() : timestamp;
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(value));
		if (field != null) {
			field.setDate(c.getTime());
		}
		if (hour != null) {
			hour.setSelectedIndex(c.get(Calendar.HOUR_OF_DAY), true);
			minute.setSelectedIndex(c.get(Calendar.MINUTE), true);
		}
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
		DateCallback cb = callback;
		callback = null;
		if (c == okCommand && cb != null) {
			Calendar picked = Calendar.getInstance();
			picked.setTime(new Date(value));
			if (field != null && field.getDate() != null) {
				Calendar day = Calendar.getInstance();
				day.setTime(field.getDate());
				picked.set(Calendar.YEAR, day.get(Calendar.YEAR));
				picked.set(Calendar.MONTH, day.get(Calendar.MONTH));
				picked.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH));
			}
			if (hour != null) {
				picked.set(Calendar.HOUR_OF_DAY, hour.getSelectedIndex());
				picked.set(Calendar.MINUTE, minute.getSelectedIndex());
				picked.set(Calendar.SECOND, 0);
				picked.set(Calendar.MILLISECOND, 0);
			}
			cb.updateTimestamp(picked.getTime().getTime());
		}
	}
}
