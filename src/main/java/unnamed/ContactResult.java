package unnamed;

import java.util.Vector;

/**
 * Collects the phone book entries read for the browser (downloadContacts) as
 * ContactEntry records; the reader notifies it as a monitor when it is done.
 */
public final class ContactResult implements InfoCallback {
	public Vector contacts = new Vector();

	// same field slots as ContactsList.onInfo
	public final void onInfo(String name, String email, String mobilePhone, String officePhone, String homePhone) {
		ContactEntry contact = new ContactEntry(-1);
		contact.setString((byte) 2, name);
		contact.setString((byte) 1, email);
		contact.setString((byte) 3, mobilePhone);
		contact.setString((byte) 5, officePhone);
		contact.setString((byte) 4, homePhone);
		contacts.addElement(contact);
	}
}
