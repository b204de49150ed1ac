package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The Bookmarks list of the Web screen: the account's bookmarks (WebBookmark
 * records in a DualRecordStore). Open loads one in a new tab; New and Edit use
 * the BookmarkEditor; flagged bookmarks are also listed on the Web screen.
 */
public final class BookmarkScreen extends ItemListScreen {
	private static BookmarkScreen instance;
	private static final Command editCommand = new Command(Strings.get("Edit"), 1, 150);

	private BookmarkScreen() {
		super(Strings.get("Bookmarks"), 1);
		instance = this;
	}

	public static synchronized BookmarkScreen getInstance() {
		if (instance == null) {
			new BookmarkScreen();
		}
		return instance;
	}

	public final PropertyHolder createItemAt(int index) {
		return new WebBookmark(index);
	}

	// the rows are made without an owner: this list is their screen
	public final void insertItem(PropertyHolder item) {
		item.setScreen(this);
		super.insertItem(item);
	}

	public final void onInit() {
		new BookmarkEditor().edit(new WebBookmark("http://", "", null, null, System.currentTimeMillis(), false));
	}

	public final void addCommands(Vector commands) {
		super.addCommands(commands);
		if (activeMode == null && getSelectedItem2() != null) {
			addCommandSorted(commands, editCommand);
		}
	}

	public final boolean onCustomCommand(Command command) {
		if (command != editCommand) {
			return false;
		}
		PropertyHolder item;
		if ((item = getSelectedItem2()) instanceof WebBookmark) {
			new BookmarkEditor().edit((WebBookmark) item);
		}
		return true;
	}

	// deleting a row removes its record
	public final void deleteItem(PropertyHolder item, boolean fromStore) {
		if (item instanceof WebBookmark) {
			removeFromStore((WebBookmark) item);
			removeItem(item);
		}
	}

	public final void onItemSelected(PropertyHolder item) {
		if (!(item instanceof WebBookmark)) {
			return;
		}
		if (isCurrent()) {
			goBack();
		}
		WebScreen.getInstance().openUrl(((WebBookmark) item).address, true);
	}
}
