/*
 * Shows one contact as a list of action rows for email, mobile call, SMS, office call and home
 * call, plus an edit row, each present only when its value exists. A single screen object is
 * reused through the static instance: show fills and displays it, and onContactChanged refills it
 * when the contact on display changes. Rows carry mailto:, tel: or sms: URLs that onItemAction
 * follows. The Edit and Delete commands go through onCustomCommand, and a MenuItem of type 2
 * removes the contact from ContactsList.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class ContactScreen extends ListScreen {
	/**
	 * Set by the constructor and cleared by goBack, so show builds a fresh screen after the
	 * previous one was left.
	 */
	public static ContactScreen instance;

	public Command editCommand;
	public Command deleteCommand;

	public ContactEntry contact;
	public ListRow emailItem;
	public ListRow callMobileItem;
	public ListRow sendSmsItem;
	public ListRow callOfficeItem;
	public ListRow callHomeItem;
	public ListRow editItem;

	public ContactScreen() {
		super(Strings.get("Contact"), null, false);
		instance = this;
		editCommand = new Command(Strings.get("Edit"), Command.SCREEN, 1);
		deleteCommand = new Command(Strings.get("Delete"), Command.SCREEN, 2);
		// Built only once, here; populate appends it after every reset, so it is always the last
		// row.
		editItem = new ListRow(this, Strings.get("Edit"), "", "", 1,
			ContactIcons.getIcon(ContactIcons.EDIT), null);
		editItem.setUrl("URL");
	}

	public static synchronized void show(ContactEntry contact) {
		ContactScreen form;

		if (instance == null) {
			form = new ContactScreen();
		} else {
			form = instance;
		}

		form.populate(contact);
		form.showOnDisplay();
	}

	public static void onContactChanged(Object source) {
		ContactScreen form = ContactScreen.instance;

		// Compared by identity, so only a change to the very object on display triggers a refill.
		if (form != null && form.contact == source) {
			form.refreshContact();
		}
	}

	private void refreshContact() {
		populate(contact);
	}

	private void populate(ContactEntry info) {
		// A null entry leaves the rows of the previous contact in place.
		if (info == null) {
			return;
		}

		super.reset();
		// Cleared so that onItemAction cannot match rows left over from an earlier contact whose
		// fields are now empty.
		emailItem = null;
		callMobileItem = null;
		sendSmsItem = null;
		callOfficeItem = null;
		callHomeItem = null;
		contact = info;

		setIcon(info.getIcon());
		super.setTitleText(info.getText(0));

		// String keys used here are 1 for the email row, 3 for mobile, 5 for office and 4 for
		// home. Rows appear in that order, with SMS right after mobile.
		String email = info.getString((byte) 1);

		if (!TextUtil.isEmpty(email)) {
			ContactCallback support = (ContactCallback)ComponentRegistry.lookup("EmailInterface");

			// Only when an active EmailInterface component is registered does the row get a
			// mailto: URL and the "Write email" label. Otherwise it is a plain "Email" row.
			if (support != null && support.isActive()) {
				emailItem = new ListRow(this, Strings.get("Write email"), email, "",
					2, ContactIcons.getIcon(ContactIcons.EMAIL), null);
				emailItem.setUrl(
					new StringBuffer().append("mailto:").append(email).toString());
			} else {
				emailItem = new ListRow(this, Strings.get("Email"), email, "",
					2, ContactIcons.getIcon(ContactIcons.EMAIL), null);
			}

			appendItem(emailItem);
		}

		String phone = info.getString((byte) 3);

		if (!TextUtil.isEmpty(phone)) {
			callMobileItem = new ListRow(this, Strings.get("Call mobile"), phone, "",
				2, ContactIcons.getIcon(ContactIcons.PHONE), null);
			callMobileItem.setUrl(
				new StringBuffer().append("tel:").append(phone).toString());
			appendItem(callMobileItem);

			// The SMS row reuses the mobile number and needs wireless support.
			if (WirelessSupport.isAvailable()) {
				sendSmsItem = new ListRow(this, Strings.get("Send SMS"), phone, "",
					2, ContactIcons.getIcon(ContactIcons.PHONE),
					ContactIcons.getIcon(ContactIcons.SMS));
				sendSmsItem.setUrl(
					new StringBuffer().append("sms:").append(phone).toString());
				appendItem(sendSmsItem);
			}
		}

		phone = info.getString((byte) 5);

		if (!TextUtil.isEmpty(phone)) {
			callOfficeItem = new ListRow(this, Strings.get("Call office"), phone, "",
				2, ContactIcons.getIcon(ContactIcons.OFFICE), null);
			callOfficeItem.setUrl(
				new StringBuffer().append("tel:").append(phone).toString());
			appendItem(callOfficeItem);
		}

		phone = info.getString((byte) 4);

		if (!TextUtil.isEmpty(phone)) {
			callHomeItem = new ListRow(this, Strings.get("Call home"), phone, "",
				2, ContactIcons.getIcon(ContactIcons.HOME), null);
			callHomeItem.setUrl(
				new StringBuffer().append("tel:").append(phone).toString());
			appendItem(callHomeItem);
		}

		appendItem(editItem);
	}

	public final void goBack() {
		// The contact is cleared before leaving, and instance only after super.goBack returns.
		contact = null;
		super.goBack();
		instance = null;
	}

	public final void addCommands(Vector cmds) {
		// Delete is passed in before Edit.
		addCommandSorted(cmds, deleteCommand);
		addCommandSorted(cmds, editCommand);
	}

	private void editContact() {
		new ContactEditScreen().setContact(contact);
	}

	public final boolean onCustomCommand(Command command) {
		if (command == editCommand) {
			editContact();
		} else if (command == deleteCommand) {
			showWithType(Strings.get("Confirm to delete?"), 12);
		} else if (command instanceof MenuItem) {
			MenuItem mi = (MenuItem)command;

			switch (mi.type) {
				// Type 2 deletes the shown contact from ContactsList and then leaves this screen.
				case 2:
					ContactsList.getInstance().deleteItem(contact, true);
					goBack();
					return true;
				default:
					return false;
			}
		} else {
			return false;
		}

		// Reached only after the Edit or Delete command was handled.
		return true;
	}

	public final boolean onItemAction(Widget item) {
		// The email row ignores its URL. Activating it asks ContactsList to email the contact
		// whenever an address is present.
		if (item == emailItem) {
			String email = contact.getString((byte) 1);

			if (!TextUtil.isEmpty(email)) {
				ContactsList.getInstance();
				ContactsList.emailContact(contact);
			}

			return true;
		} else if (item == callMobileItem || item == callOfficeItem || item == callHomeItem) {
			followLink(item.getUrl());
			return true;
		} else if (item == sendSmsItem) {
			followLink(item.getUrl());
			return true;
		} else if (item == editItem) {
			editContact();
			return true;
		}

		return super.onItemAction(item);
	}
}
