package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * The form that adds or changes a bookmark: title, address and whether it is
 * shown on the Web screen. Save stores it in the Bookmarks list.
 */
public final class BookmarkEditor extends ListScreen {
	private WebBookmark bookmark;
	private LinkWidget titleField;
	private LinkWidget addressField;
	private ListWidget flagField;

	public BookmarkEditor() {
		super(Strings.get("Bookmark"), null, false);
	}

	public final void edit(WebBookmark bookmark) {
		this.bookmark = bookmark;
		titleField = (LinkWidget) appendItem(new LinkWidget(this, Strings.get("Title"), null, bookmark.title, 500, 0, false, -1));
		addressField = (LinkWidget) appendItem(new LinkWidget(this, Strings.get("Address"), null, bookmark.address, 4000, TextField.URL, false, -1));
		flagField = (ListWidget) appendItem(new ListWidget(this, Strings.get("Show on Web screen"), bookmark.flagged));
		showOnDisplay();
	}

	public final void addCommands(Vector commands) {
		super.addCommands(commands);
		addCommandSorted(commands, saveCommand);
	}

	public final boolean onCustomCommand(Command command) {
		if (command != saveCommand) {
			return false;
		}
		String address = addressField.getText();
		if (TextUtil.isEmpty(address)) {
			showWithType(Strings.get("Please input a URL:"), 1);
			return true;
		}
		bookmark.address = address;
		bookmark.title = TextUtil.orDefault(titleField.getText(), address);
		bookmark.flagged = flagField.checked;
		BookmarkScreen list = BookmarkScreen.getInstance();
		if (bookmark.getIndex() <= 0) {
			list.addItem(bookmark);
		} else {
			list.storeItem(bookmark, true);
			list.markDirty();
		}
		goBack();
		return true;
	}
}
