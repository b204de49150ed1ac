/*
 * Keeps the singleton list of email accounts in step with replies to account requests.
 * loadAccounts shows a background message and asks EmailListScreen for accounts. Replies come into
 * processEmailAccount: type 6 merges each account it carries, and type 8 is treated as the full
 * set. For a full set, local accounts missing from the reply are dropped first, then each entry is
 * merged. Merging goes through handleAccount, which updates a matching stored item or adds a new
 * one. Batches are wrapped in suspendRepaint(false)/(true) and openStores/closeStores.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

public final class EmailAccountList extends ItemListScreen {
	public static EmailAccountList instance;
	private MORANGE app;

	/**
	 * Private: getInstance creates the object, and the constructor itself stores it in instance.
	 */
	private EmailAccountList() {
		super(Strings.get("Email Accounts"), -1);
		instance = this;
		app = MORANGE.instance;
		// No search command, in line with supportsSearch returning false.
		searchCommandSlot = null;
	}

	public static synchronized EmailAccountList getInstance() {
		if (instance == null) {
			new EmailAccountList();
		}

		return instance;
	}

	public final boolean supportsSearch() {
		return false;
	}

	public final boolean hasItems() {
		return !items.isEmpty();
	}

	public final PropertyHolder createItemAt(int id) {
		return new EmailAccount(id);
	}

	public final void deleteItem(PropertyHolder info, boolean findPos) {
		// The instanceof test also rejects null. Non-account holders are ignored.
		if (info == null || !(info instanceof EmailAccount)) {
			return;
		}

		EmailAccount account = (EmailAccount)info;
		removeFromStore(account);
		removeItem(account);
	}

	/**
	 * With a source account, the reply is merged into it and its waiting threads are woken. If the
	 * list is dirty, or byte 1 of the reply is nonzero, the reply is deleted instead of kept. In
	 * every other case the reply is merged into a matching list item, or added when none matches.
	 */
	private void handleAccount(EmailAccount account, Object source) {
		if (source != null) {
			EmailAccount far = (EmailAccount)source;

			if (dirty) {
				deleteItem(account, true);
				return;
			}

			if (far == null) {
				return;
			}

			far.mergeFrom(account);

			// Wake threads waiting on the source account.
			synchronized (far) {
				far.notifyAll();
			}

			if (account.getByte((byte) 1) != 0) {
				deleteItem(account, true);
				return;
			}
		}

		// A match is merged and stored again; otherwise the account becomes a new item.
		EmailAccount far = (EmailAccount)findMatchingItem(account);

		if (far != null) {
			far.mergeFrom(account);
			storeItem(far, false);
		} else {
			addItem(account);
		}
	}

	private void processResponse(MessageEnvelope response) {
		// A dirty list skips full-set replies entirely.
		if (super.dirty) {
			return;
		}

		super.clearActiveMode();

		try {
			suspendRepaint(false);
			Vector entries = response.values;
			store.openStores();

			// The items lock is held only while fetching one element, so the list can change
			// between steps; each step re-checks the size.
			for (int index = -1;;) {
				EmailAccount account = null;
				boolean stale = true;

				synchronized (super.items) {
					index++;

					if (index >= super.items.size()) {
						break;
					}

					account = (EmailAccount)super.items.elementAt(index);
				}

				// Remove the account from the list if it no longer exists.
				for (int i = 0; i < entries.size(); i++) {
					EmailAccount entry = (EmailAccount)entries.elementAt(i);

					if (entry.isSameAs(account)) {
						stale = false;
						break;
					}
				}

				// Example: items A, B, C with B missing from the reply. At index 1, B is deleted,
				// index drops to 0, and the next step's increment lands on C, which is now at
				// index 1.
				if (stale) {
					deleteItem(account, false);
					// Reset the position because the item is removed from the list.
					index--;
				}
			}

			// With a null source every entry goes straight to the update-or-add path.
			for (int i = 0; i < entries.size(); i++) {
				EmailAccount entry = (EmailAccount)entries.elementAt(i);
				handleAccount(entry, null);
			}

			store.closeStores();
			suspendRepaint(true);
		} catch (Exception e) {
			app.log.logMessage(
				new StringBuffer().append("EmailAccounts.processResponse: ").append(e).toString());
		}
	}

	public final void loadAccounts() {
		runInBackground(
			Strings.get("Loading email accounts"));

		EmailListScreen.getInstance().requestAccounts();
	}

	public final void onUpdate() {
		loadAccounts();
	}

	public final void processEmailAccount(MessageEnvelope response, Object source) {
		try {
			// Type 6 merges single accounts against the source, and type 8 replaces the whole set.
			switch (response.type) {
				case 6:
					suspendRepaint(false);
					store.openStores();
					Vector entries = response.values;

					for (int i = 0; i < entries.size(); i++) {
						EmailAccount account = (EmailAccount)entries.elementAt(i);
						handleAccount(account, source);
					}

					store.closeStores();
					suspendRepaint(true);
					break;
				case 8:
					processResponse(response);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			MORANGE.logMessage(
				new StringBuffer().append("processEmailAccount: ").append(e).toString());
		}
	}
}
