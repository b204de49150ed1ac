package unnamed;

/**
 * Receives the serialised contact list for a backup (ContactsList.saveContacts).
 */
public interface DataReceiver {
	void onData(byte[] data);
}
