package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Pop-up notices of new events over the screen on display (when the "popup alert"
 * setting is on). Choosing "Open" runs the notice's callback.
 */
public final class NotificationCenter implements CommandListener {
	private static NotificationCenter instance;

	private MenuItem openItem;
	private BaseScreen screen;

	private NotificationCenter() {
		openItem = new MenuItem(0, Strings.get("Open"), 1, 0, null);
	}

	public static synchronized NotificationCenter getInstance() {
		if (instance == null) {
			instance = new NotificationCenter();
		}
		return instance;
	}

	public final synchronized void show(String title, String text, Callback onOpen) {
		if (!MORANGE.popupAlertEnabled) {
			return;
		}
		BaseScreen current = BaseScreen.display.currentScreen;
		if (current == null || current.hasComponent()) {
			// never over a box the user is busy with
			return;
		}
		screen = current;
		openItem.payload = onOpen;
		Vector commands = new Vector();
		commands.addElement(openItem);
		commands.addElement(MenuItem.cancelCommand);
		current.showWithCommands(title + "\n" + TextUtil.nullToEmpty(text), this, commands, 0);
	}

	public final void commandAction(Command command, Displayable displayable) {
		Callback onOpen;
		synchronized (this) {
			if (screen != null) {
				screen.releaseComponent();
				screen = null;
			}
			onOpen = command == openItem ? (Callback) openItem.payload : null;
			openItem.payload = null;
		}
		if (onOpen != null) {
			onOpen.onDone();
		}
	}
}
