/*
 * A single list screen of HistoryItem rows built from stored indexes. Choosing a row leaves the
 * screen if it is showing and opens the row's address in the WebScreen, and deleting a row removes
 * it from the store and then from the list.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class HistoryScreen extends ItemListScreen {
    public static HistoryScreen instance;

    /**
     * The constructor sets instance itself, so getInstance only needs to run new.
     */
    private HistoryScreen() {
        super(Strings.get("History"), 1);

        instance = this;

        addCommand = null;
    }

    public static synchronized HistoryScreen getInstance() {
        if (instance == null) {
            new HistoryScreen();
        }
        return instance;
    }

    public final PropertyHolder createItemAt(int index) {
        return new HistoryItem(index);
    }

    public final boolean onCustomCommand(Command command) {
        return false;
    }

    public final void deleteItem(PropertyHolder item, boolean first) {

        if (item != null && item instanceof HistoryItem) {
            HistoryItem item2 = (HistoryItem) item;
            removeFromStore(item2);
            removeItem((Widget) item2);
        }

    }

    public final void onInit() {
    }

    public final void onItemSelected(PropertyHolder item) {

        if (!(item instanceof HistoryItem)) {
            return;
        }

        if (isCurrent()) {
            goBack();
        }

        HistoryItem item2 = (HistoryItem) item;

        WebScreen.getInstance().openUrl(item2.address, true);

    }

    // the rows are made without an owner: this list is their screen
    public final void insertItem(PropertyHolder item) {
        item.setScreen(this);
        super.insertItem(item);
    }

    public final int addItem(PropertyHolder item) {

        // Once the list holds 200 or more rows, trimTo(199) runs before the new row is added.
        if (items.size() > 199) {
            trimTo(199);
        }

        return super.addItem(item);
    }

}
