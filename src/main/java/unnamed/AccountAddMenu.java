/*
 * A list entry that renders the add-account row only when it is the shared
 * ChatAccounts.addAccountItem instance; any other instance shows no icon and empty text.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AccountAddMenu extends ChatAccount {
	public AccountAddMenu() {
		super(new ListEntry());
	}

	public final Image getIcon() {
		if (this == ChatAccounts.addAccountItem) {
			return ImageCache.accountIcon;
		}
		return null;
	}

	public final Image getOverlayIcon() {
		if (this == ChatAccounts.addAccountItem) {
			return ImageCache.get(ImageCache.iconKey);
		}
		return null;
	}

	public final String getText(int index) {
		if (this == ChatAccounts.addAccountItem) {
			if (index == 0) {
				return Strings.get("Add account");
			}
			if (index == 1) {
				return Strings.get("Add a new chat account");
			}
		}
		return "";
	}

	public final int getKind() {
		if (this == ChatAccounts.addAccountItem) {
			return 2;
		}
		return 1000;
	}

	public final boolean isSelectable() {
		return false;
	}
	
	/**
	 * Ranks below any item that is not an AccountAddMenu; two AccountAddMenu items fall back to
	 * the ChatAccount ordering.
	 */
	public final int compareWith(ListItem other) {
		if (other instanceof AccountAddMenu) {
			return super.compareWith(other);
		}
		return -1;
	}
}
