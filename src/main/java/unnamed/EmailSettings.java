package unnamed;

/**
 * The email options: push (fetch waiting mails at once) and the number of mails kept.
 */
public final class EmailSettings extends ListScreen {
	private static final int[] emailCounts = new int[] { 10, 20, 50, 100, 200 };

	private ListRow pushItem;
	private ListRow countItem;

	public EmailSettings() {
		super(Strings.get("Email Settings"), null, false);
		pushItem = new ListRow(this, Strings.get("Push email"), null, null, null, 1, null, null);
		appendItem(pushItem);
		pushItem.setUrl("URL");
		pushItem.addFlags(256);

		countItem = new ListRow(this, Strings.get("Emails to keep"), null, null, null, 1, null, null);
		appendItem(countItem);
		countItem.setUrl("URL");
		countItem.addFlags(256);
	}

	private void refreshRows() {
		pushItem.setRightSideText(EmailListScreen.pushEnabled ? Strings.get("On") : Strings.get("Off"));
		countItem.setRightSideText(String.valueOf(EmailListScreen.maxEmailCount));
		onReset();
	}

	public final void onLayoutChanged() {
		refreshRows();
	}

	public final boolean onItemAction(Widget item) {
		if (item == pushItem) {
			EmailListScreen.pushEnabled = !EmailListScreen.pushEnabled;
			ConfigStore.saveConfig(EmailListScreen.emailPushEnabledKey, EmailListScreen.pushEnabled ? "1" : "0");
		} else if (item == countItem) {
			// the next of the offered counts, after the largest the smallest
			int next = emailCounts[0];
			for (int i = emailCounts.length - 1; i >= 0; i--) {
				if (emailCounts[i] > EmailListScreen.maxEmailCount) {
					next = emailCounts[i];
				}
			}
			EmailListScreen.maxEmailCount = next;
			ConfigStore.saveConfig(EmailListScreen.maxEmailCountKey, String.valueOf(next));
		} else {
			return false;
		}
		refreshRows();
		return true;
	}
}
