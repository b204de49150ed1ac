package unnamed;

/**
 * Receives the entries of the phone book one at a time while it is read
 * (ContactReader), and is notified as a monitor when the reading is over.
 */
public interface InfoCallback {
	void onInfo(String name, String email, String mobile, String work, String home);
}
