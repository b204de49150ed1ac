package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A group header row of the buddy list (ChatScreen): the contacts whose getCategories()
 * name this group are listed under it. The groups of every account are kept here so a
 * contact arriving later finds its group.
 *
 * Wire record (IM reply 22): a ListEntry record whose string 0 (tag 1) is the group name
 * and string 1 (tag 2) an optional title to show instead.
 */
public final class BuddyGroup extends ListEntry {
	private static Vector groups = new Vector();

	/** The group name the contacts refer to. */
	public String groupName;

	public BuddyGroup(InputStream in) throws IOException {
		super(in);
		groupName = getString((byte) 0);
		setBackground(0xE0E0E0);
	}

	public BuddyGroup(ChatAccount account, String groupName, String title) {
		setAccount(account);
		this.groupName = groupName;
		setString((byte) 0, groupName);
		if (title != null) {
			setString((byte) 1, title);
		}
		setBackground(0xE0E0E0);
	}

	public static BuddyGroup findByName(String groupName, ChatAccount account) {
		synchronized (groups) {
			for (int i = 0; i < groups.size(); i++) {
				BuddyGroup group = (BuddyGroup) groups.elementAt(i);
				if (group.getAccount() == account && TextUtil.equalsNonEmpty(group.groupName, groupName)) {
					return group;
				}
			}
		}
		return null;
	}

	public static void register(BuddyGroup group) {
		synchronized (groups) {
			groups.addElement(group);
		}
	}

	public boolean isSameAs(PropertyHolder other) {
		if (!(other instanceof BuddyGroup)) {
			return false;
		}
		BuddyGroup group = (BuddyGroup) other;
		return group.getAccount() == getAccount() && TextUtil.equalsNonEmpty(group.groupName, groupName);
	}

	/** Group headers go after everything else, so a new one never splits another group. */
	public int compareWith(ListItem other) {
		return 1;
	}

	public String getDisplayName() {
		return TextUtil.orDefault(getString((byte) 1), groupName);
	}

	/** A header, not a contact: it cannot be opened. */
	public boolean hasUrl() {
		return false;
	}
}
