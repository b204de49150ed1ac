package unnamed;

/**
 * Receives the contact chosen in the single contact picker (ContactsList.pickFor).
 * The values are passed as: email, name, mobile, home tel., office tel.
 */
public interface AccountCallback {
	/** Tells whether the contact may be chosen (the Select command is only offered then). */
	boolean validate(String email, String name, String mobile, String home, String office);

	/** Called with the chosen contact. */
	void notifyResult(String email, String name, String mobile, String home, String office);
}
