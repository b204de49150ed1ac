/*
 * A Command with a menu type, an optional payload and icon, and an optional sorted list of child
 * commands that makes it a group. readItems reads a count byte and parses one item per entry. Each
 * item's constructor hands the stream to StreamUtil.readEntries with the item itself as receiver,
 * and applyField turns field 1 into a widget payload and label, and field 2 into nested sub-items.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class MenuItem extends Command implements Actionable {
    /**
     * Shared cancel item of type 4, so getIcon gives it the secondary icon.
     */
    public static final MenuItem cancelCommand = new MenuItem(4,
        Strings.get("Cancel"), 1, 10000, null);
    /**
     * Kept apart from the Command's own label; getLabel returns this field, so label changes made
     * in applyField are what getLabel and isSeparator see.
     */
    public String label;
    public Object payload = null;
    public int type = 0;
    public Vector subItems;
    public Image icon;
    public ListScreen owner;

    public MenuItem(int type, String label, int commandType, int priority, Object payload) {
        super(label, commandType, priority);
        this.label = label;
        this.type = type;
        this.payload = payload;
    }

    public final synchronized void addSubItem(Command item) {
        if (subItems == null) {
            subItems = new Vector();
        }
        // The list is created on first use, and insertion order is left to BaseScreen's sorted
        // add.
        BaseScreen.addCommandSorted(subItems, item);
    }

    public final synchronized void clearSubItems() {
        if (subItems != null) {
            subItems.removeAllElements();
        }
    }

    public final synchronized boolean hasSubItems() {
        return subItems != null && !subItems.isEmpty();
    }

    public final String getLabel() {
        return label;
    }

    public final Image getIcon() {
        if (icon != null) {
            return icon;
        }
        switch (type) {
            case 1:
            case 2:
            case 7:
                return ImageCache.get(ImageCache.ICON_PRIMARY);
            case 3:
            case 4:
            case 5:
                return ImageCache.get(ImageCache.ICON_SECONDARY);
            default:
                return null;
        }
    }

    public static boolean isSeparatorLabel(String str) {
        return "-".equals(str);
    }

    public static boolean isSeparator(Command cmd) {
        return cmd != null && "-".equals(cmd.getLabel());
    }

    public static boolean isGroup(Command cmd) {
        // Only checks that the list exists, so an item stays a group after clearSubItems empties
        // it, even though hasSubItems then returns false.
        return cmd instanceof MenuItem && ((MenuItem)cmd).subItems != null;
    }

    public static void readItems(ListScreen owner, InputStream is, Vector items, int priority) throws IOException {
        // A null list returns before any byte is read, so the stream is not consumed.
        if (items == null) {
            return;
        }

        int labelCount = is.read();
        for (int i = 0; i < labelCount; i++) {
            // Priorities follow the read order; for example, base 10 with three items gives 10, 11
            // and 12.
            items.addElement(new MenuItem(owner, priority + i, is));
        }
    }

    private MenuItem(ListScreen owner, int pos, InputStream dis) throws IOException {
        super("", 1, pos);
        this.owner = owner;

        StreamUtil.readEntries(dis, this);
    }

    public final void applyField(byte path,
        byte[] data) throws IOException {
        switch (path) {
            case 1: {
                    Widget wid = Widget.readWidget(owner, new ByteArrayInputStream(data));
                    payload = wid;
                    label = wid.getValue();
                    wid.registerName();
                    break;
                }
            case 2: {
                    Vector items = new Vector();
                    // Nested items use this item's priority as their base; unknown field numbers
                    // are ignored.
                    readItems(owner, new ByteArrayInputStream(data), items, getPriority());
                    for (int i = 0; i < items.size(); i++) {
                        addSubItem((Command)items.elementAt(i));
                    }
                    break;
                }
        }
    }
}
