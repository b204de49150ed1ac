package unnamed;

public final class EmailScreen extends ListScreen
{
	private static EmailScreen instance;
	private ListRow composeItem;
	private ListRow emailListItem;
	private ListRow contactListItem;
	private ListRow accountsItem;
	private ListRow settingsItem;
	private boolean sentToAccounts;

	private EmailScreen() {
		setTitleText(Strings.get("Email"));
		suspendRepaint(false);
		addField(Strings.get("Please select") + ":", 391, Colors.LABEL, -1);
		composeItem = new ListRow(this, Strings.get("Compose Email"), "", "", "", 2, null, null);
		composeItem.setUrl("URL");
		composeItem.addFlags(2);
		emailListItem = (ListRow)appendItem(new ListRow(this, Strings.get("Email List"), "", "", "", 2, null, null)).setUrl("URL");
		emailListItem.addFlags(2);
		appendItem(new DividerItem(this, 4));
		contactListItem = (ListRow)appendItem(new ListRow(this, Strings.get("Contact List"), "", "", "", 2, null, null)).setUrl("URL");
		contactListItem.addFlags(2);
		accountsItem = (ListRow)appendItem(new ListRow(this, Strings.get("Email Accounts"), "", "", "", 2, null, null)).setUrl("URL");
		accountsItem.addFlags(2);
		appendItem(new DividerItem(this, 4));
		settingsItem = (ListRow)appendItem(new ListRow(this, Strings.get("Settings"), "", "", "", 2, null, null)).setUrl("URL");
		settingsItem.addFlags(2);
		suspendRepaint(true);
	}

	public static synchronized EmailScreen getInstance() {
		if ( instance == null ) {
			instance = new EmailScreen();
		}
		return instance;
	}

    private static void showContactList() {
        ScreenListener screenListener;
        if ((screenListener = (ScreenListener)ComponentRegistry.lookup("ContactInterface")) != null) screenListener.showContacts();
    }

	public static void showAccountList() {
		ListScreen.dispatchProtocol("moapp:moemail:ShowAccountList");
	}

	public final void onEnter() {
		super.onEnter();
		// sent on to the account page once a visit: back from it, the hub shows (sent on again, Back never left)
		if ( EmailListScreen.getInstance().items.isEmpty() && !EmailAccountList.getInstance().hasItems() && !sentToAccounts ) {
			sentToAccounts = true;
			ListScreen.dispatchProtocol("moapp:moemail:ShowAccountList");
		}
	}

	public final void onLayoutChanged() {
		if ( EmailAccountList.getInstance().hasItems() ) {
        	if( !items.contains(composeItem) ) {
				insertItem(composeItem, items.indexOf(emailListItem));
			}
        } else {
        	removeItem(composeItem);
		}
		int unreadCount = EmailListScreen.getInstance().unreadCount;
		emailListItem.setTitleText(Strings.get("Email List") + ( ( unreadCount > 0 ) ? (" (" + unreadCount + ")") : "" ));
		super.onLayoutChanged();
	}

	public final void goBack() {
		sentToAccounts = false;
		super.hideBase();
	}
	
	public final boolean onItemAction( Widget item ) {
        if ( item == composeItem ) {
        	EmailListScreen.getInstance().onInit();
        } else if ( item == emailListItem ) {
        	EmailListScreen.getInstance().showOnDisplay();
        } else if ( item == contactListItem ) {
        	showContactList();
        } else if ( item == accountsItem ) {
        	showAccountList();
        } else if ( item == settingsItem ) {
        	EmailListScreen.getInstance().showSettings();
		} else {
			return super.onItemAction(item);
		}
		return true;
	}

}
