package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A page of text: the registration info, or the end-user licence.
 * When readOnly, the text can't be left with Back: it must be accepted
 * (remembered as TERMS_ACCEPTED) or declined (the app exits).
 */
public final class InfoScreen extends ListScreen {
	public boolean readOnly;
	private Command acceptCommand;
	private Command declineCommand;

	public InfoScreen(String title, Image icon) {
		super(title, icon, false);
		acceptCommand = new Command(Strings.get("Accept"), Command.SCREEN, 0);
		declineCommand = new Command(Strings.get("Decline"), Command.SCREEN, 1);
	}

	public final void showText(String text) {
		reset();
		appendLinkedText(TextUtil.nullToEmpty(text), 0, -1, -1);
		showOnDisplay();
	}

	public final void loadFromResource(String path) {
		String text = null;
		try {
			InputStream in = MORANGE.instance.getClass().getResourceAsStream(path);
			if (in != null) {
				text = TextUtil.decodeUtf8(StreamUtil.readAll(in));
				in.close();
			}
		} catch (Exception e) {
			MORANGE.logMessage("Info: " + e);
		}
		showText(TextUtil.orDefault(text, path));
	}

	public final Vector getMenuItems() {
		if (!readOnly) {
			return super.getMenuItems();
		}
		Vector commands = new Vector();
		addCommandSorted(commands, acceptCommand);
		addCommandSorted(commands, declineCommand);
		return commands;
	}

	public final boolean onCustomCommand(Command command) {
		if (command == acceptCommand) {
			ConfigStore.saveConfig("TERMS_ACCEPTED", "1");
			hideBase();
		} else if (command == declineCommand) {
			MORANGE.instance.destroyApp(true);
		} else {
			return false;
		}
		return true;
	}

	public final void goBack() {
		if (!readOnly) {
			hideBase();
		}
	}
}
