/*
 * A single settings screen on which each registered callback gets one row above the main section,
 * followed by the application version. Choosing a row, or the Open command, calls that row's
 * callback to show its settings. Callbacks can also be reached by name through closeCallback.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class SettingsScreen extends ListScreen {
	public static SettingsScreen instance;
	private Command openCommand;
	public Hashtable callbacks = new Hashtable();
	public Vector callbackList = new Vector();
	private Section mainSection;

	/**
	 * The constructor sets instance itself, so the screen is registered even when it is built
	 * outside ensureInstance.
	 */
	private SettingsScreen() {
		super(Strings.get("Settings"), null, false);
		instance = this;
		openCommand = new Command(Strings.get("Open"), 8, 0);
		mainSection = (Section) (Section) appendItem(new Section(this, "", -1, true, (byte) 1));
		mainSection.withAttributes(8);
		addRow(" ");
		addHeader(new StringBuffer().append(Strings.get("Version")).append(": ").append(Strings.fullVersion).toString(), 8).textColor = 8421504;
		appendItem(new Section(this, "", -1, true, (byte) 2));
	}

	public final boolean supportsSearch() {
		return false;
	}

	public static synchronized SettingsScreen ensureInstance() {
		if (instance == null) {
			instance = new SettingsScreen();
		}
		return instance;
	}

	public final void showOnDisplay() {
		super.showOnDisplay();
		selectIndex(0);
	}

	/**
	 * A non-empty name maps to the callback on each call, but a callback already in the list gets
	 * no second row. Each row stores its callback as user data and carries a url so that
	 * activating it goes through onItemAction.
	 */
	public final void addCallback(String s, UiCallback uiCallback, String s2) {
		if (!TextUtil.isEmpty(s)) {
			callbacks.put(s, uiCallback);
		}
		if (!callbackList.contains(uiCallback)) {
			callbackList.addElement(uiCallback);
			insertItem(new ListRow(this, s2, null, null, 1, null, null), items.indexOf(mainSection)).setUserData(uiCallback).setUrl("URL");
		}
	}

	/**
	 * An empty or unknown name does nothing.
	 */
	public final void closeCallback(String s) {
		if (TextUtil.isEmpty(s)) {
			return;
		}
		UiCallback uiCallback;
		if ((uiCallback = (UiCallback) (UiCallback) callbacks.get(s)) != null) {
			uiCallback.showSettings();
		}
	}

	public final Vector getMenuItems() {
		Vector vector;
		addCommandSorted(vector = super.getMenuItems(), openCommand);
		return vector;
	}

	/**
	 * The selected row's user data must be a UiCallback, as addCallback sets it.
	 */
	private void closeSelectedCallback() {
		Widget widget;
		if ((widget = getSelectedItem()) != null) {
			((UiCallback) (UiCallback) widget.getUserData()).showSettings();
		}
	}

	public final boolean onItemAction(Widget widget) {
		closeSelectedCallback();
		return true;
	}

	public final boolean onCustomCommand(Command command) {
		if (command == openCommand) {
			closeSelectedCallback();
			return true;
		}
		return false;
	}

	public final String getTitle2() {
		return Strings.get("Settings");
	}

	public final void goBack() {
		super.hideBase();
	}
}
