package unnamed;

import Main.MORANGE;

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
		field.setDate(new Date(timestamp == 0 ? System.currentTimeMillis() : timestamp));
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
			cb.updateTimestamp(date.getTime());
		}
	}
}
