/*
 * Settings list with a single auto-login row: activating it flips the shared ChatAccounts flag,
 * saves it as "1" or "0" under its key, and re-applies the row's state.
 */
package unnamed;

public final class ChatSettings extends ListScreen {
	private ListRow autoLoginItem;

	public ChatSettings() {
		super(Strings.get("Chat Settings"), null, false);
		autoLoginItem = new ListRow(this, Strings.get("Auto login for me"), null, null, null, 1, null, null);

		autoLoginItem.addFlags(8);
		appendItem(autoLoginItem);

		autoLoginItem.setUrl("URL");
		autoLoginItem.addFlags(256);
	}

	/**
	 * Sets flag 128 on the row while auto-login is on and clears it otherwise, then calls onReset.
	 */
	private void refreshAutoLogin() {
		if (ChatAccounts.autoLogin) {
			autoLoginItem.addFlags(128);
		} else {
			autoLoginItem.removeFlags(128);
		}

		onReset();
	}

	public final void onLayoutChanged() {
		refreshAutoLogin();
	}

	public final boolean onItemAction(Widget item) {
		if (item == autoLoginItem) {
			ChatAccounts.autoLogin = !ChatAccounts.autoLogin;
			ConfigStore.saveConfig(ChatAccounts.autoLoginKey, (ChatAccounts.autoLogin ? "1" : "0"));

			refreshAutoLogin();
			return true;
		}

		// Only the auto-login row is handled, so any other item reports false.
		return false;
	}
}
