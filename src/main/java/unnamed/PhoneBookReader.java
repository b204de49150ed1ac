package unnamed;

/**
 * Reads the phone book (JSR-75 PIM) in the background, handing each entry to an
 * InfoCallback. The status is 0 done, 1 running, 2 no access, 3 out of memory, 4 cancelled.
 */
public interface PhoneBookReader {
	public static final String[] messages = {
		Strings.get("Reading finished."),
		Strings.get("Reading phone contacts"),
		Strings.get("Morange has no permission to access local phone book."),
		Strings.get("Memory not enough."),
		Strings.get("Cancelled by user.")
	};

	/** Sets the receiver of the entries and the lock notified when reading ends. */
	void setReceiver(InfoCallback listener, Object lock);

	/** Opens the phone book; false (and a status of 2 or 3) when it cannot be read. */
	boolean open();

	/** Starts reading in a background thread. */
	void start();

	byte getStatus();

	/** Stops the reading and waits for the worker to end. */
	void close();
}
