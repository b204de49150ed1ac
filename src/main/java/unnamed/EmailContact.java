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
public final class EmailContact extends ListEntry {
	private static Vector groups = new Vector();

	/** The group name the contacts refer to. */
	public String address;

	public EmailContact(InputStream in) throws IOException {
		super(in);
		address = getString((byte) 0);
		setBackground(0xE0E0E0);
	}

	public EmailContact(ChatAccount account, String address, String title) {
		setAccount(account);
		this.address = address;
		setString((byte) 0, address);
		if (title != null) {
			setString((byte) 1, title);
		}
		setBackground(0xE0E0E0);
	}

	public static EmailContact findByAddress(String address, ChatAccount account) {
		synchronized (groups) {
			for (int i = 0; i < groups.size(); i++) {
				EmailContact group = (EmailContact) groups.elementAt(i);
				if (group.getAccount() == account && TextUtil.equalsNonEmpty(group.address, address)) {
					return group;
				}
			}
		}
		return null;
	}

	public static void register(EmailContact group) {
		synchronized (groups) {
			groups.addElement(group);
		}
	}

	public boolean isSameAs(PropertyHolder other) {
		if (!(other instanceof EmailContact)) {
			return false;
		}
		EmailContact group = (EmailContact) other;
		return group.getAccount() == getAccount() && TextUtil.equalsNonEmpty(group.address, address);
	}

	/** Group headers go after everything else, so a new one never splits another group. */
	public int compareWith(ListItem other) {
		return 1;
	}

	public String getDisplayName() {
		return TextUtil.orDefault(getString((byte) 1), address);
	}

	/** A header, not a contact: it cannot be opened. */
	public boolean hasUrl() {
		return false;
	}
}
