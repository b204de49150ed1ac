/*
 * Handles contacts and phone links. It registers itself as the ContactInterface component and as
 * the handler for tel, sms and autosms links, and passes contact requests to the ContactsList
 * singleton. An sms link opens an editor whose result comes back through setValue, while autosms
 * goes straight to sending. Both paths store the recipient and body in fields and start run on a
 * new thread. That thread sends the SMS, reports the outcome, can post a record of it to the
 * server, and then clears those fields.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

public final class ContactHandler implements ScreenListener, StringAcceptor, ValueSink, Runnable {
	public static ContactHandler instance;
	
	private String smsRecipient;
	private String smsBody;
	/**
	 * Set by accepts when the last URI token is "1"; run reads it after sending and then resets
	 * it.
	 */
	private boolean sendPending = false;
	private static final Byte SENT_OK = new Byte((byte) 0);
	private static final Byte SEND_FAILED = new Byte((byte) 1);

	public ContactHandler() {
		ComponentRegistry.register(this);
		ListScreen.registerProtocol("tel", this);
		ListScreen.registerProtocol("sms", this);
		ListScreen.registerProtocol("autosms", this);
	}
	
	/**
	 * Lazily creates the shared handler, so the constructor's registrations happen once through
	 * this path.
	 */
	public static void ensureInstance() {
		if (instance != null) {
			return;
		}
		instance = new ContactHandler();
	}
	
	public final String getInterfaceName() {
		return "ContactInterface";
	}

	/**
	 * Builds an entry with id -1 and asks the list to match or add it. When open is set, the
	 * editor gets the match from findOrAdd if there is one, or else the new entry.
	 */
	public final void handleMessage(String name, String email, String mobile, String home, String office, boolean open) {
		ContactEntry contact;
		contact = new ContactEntry(-1);
		contact.setString((byte) 2, name);
		contact.setString((byte) 1, email);
		contact.setString((byte) 3, mobile);
		contact.setString((byte) 4, home);
		contact.setString((byte) 5, office);
		ContactEntry existing = ContactsList.getInstance().findOrAdd(contact);
		if (open) {
			ContactEditScreen contactEdit;
			contactEdit = new ContactEditScreen();
			contactEdit.setContact(existing != null ? existing : contact);
		}
	}

	/**
	 * True only when findByEmail finds an entry for the given string; DisplayEmail uses this to
	 * decide whether to offer Save.
	 */
	public final boolean handleText(String contactName) {
		if (ContactsList.getInstance().findByEmail(contactName) != null) {
			return true;
		}
		return false;
	}

	public final boolean handleAccount(AccountCallback message) {
		ContactsList.getInstance().pickFor(message);
		return true;
	}
	
	public final boolean handleVectorListener(VectorListener message) {
		ContactsList.getInstance().pickContacts(message);
		return true;
	}

	public final void showContacts() {
		ContactsList.getInstance().showOnDisplay();
	}
	
	/**
	 * Turns null, empty and one-character strings into "" and leaves longer ones unchanged.
	 */
	private static String sanitizeNumber(String number) {
		if (TextUtil.isEmpty(number) || (number.length() < 2)) {
			return "";
		}
		return number;
	}
	
	/**
	 * Any sms or autosms URI returns true even when nothing is sent, so the link counts as
	 * handled; only other schemes return false.
	 */
	public final boolean accepts(String uri) {
		boolean showDialog;
		String recipient;
		String body;
		String extra;
		Tokenizer parts;
		if (TextUtil.startsWithIgnoreCase(uri, "tel:")) {
			BaseScreen.display.currentScreen.openUrl(uri);
			return true;
		}
		if ((TextUtil.startsWithIgnoreCase(uri, "sms:")) || (TextUtil.startsWithIgnoreCase(uri, "autosms:"))) {
			if (WirelessSupport.isAvailable()) {
				showDialog = (TextUtil.startsWithIgnoreCase(uri, "autosms:") == false);
				recipient = null;
				body = null;
				extra = null;
				// sms URIs carry recipient;body;extra;flag and autosms URIs carry
				// recipient;body;flag. For example, sms:555;Hi there;sig;1 gives recipient 555,
				// body Hi there, extra sig and a pending report.
				parts = new Tokenizer(uri.substring(showDialog ? "sms:".length() : "autosms:".length()), ";");
				if (parts.hasMoreElements()) {
					recipient = parts.nextToken();
				}
				if (parts.hasMoreElements()) {
					body = sanitizeNumber(parts.nextToken());
				}
				if (showDialog) {
					if (parts.hasMoreElements()) {
						extra = sanitizeNumber(parts.nextToken());
					}
				}
				sendPending = false;
				if (parts.hasMoreElements()) {
					if ("1".equals(parts.nextToken())) {
						sendPending = true;
					}
				}
				if (!TextUtil.isEmpty(recipient)) {
					if (!showDialog) {
						smsRecipient = recipient;
						smsBody = body;
						// autosms skips the editor, so the fields must be set before the thread
						// starts.
						new Thread(this).start();
					}
					else {
						// The recipient and extra text travel as the editor tag and come back in
						// setValue.
						new EditorTextBox(Strings.get("Send SMS to") + " " + recipient, body, 1000, 0, new String[] {recipient, extra}).setCallback(this);
					}
				}
			}
			return true;
		}
		return false;
	}

	private static boolean isAscii(String value) {
		if (TextUtil.isEmpty(value)) {
			return true;
		}
		for (int i = 0; (i < value.length()); i++) {
			if (value.charAt(i) >= 127) {
				return false;
			}
		}
		return true;
	}
	
	public final void setValue(String message, Object tag) {
		smsRecipient = ((String[]) tag)[0];
		String receipt = TextUtil.nullToEmpty(((String[]) tag)[1]);
		smsBody = TextUtil.nullToEmpty(message);
		// The extra text is appended only if it still fits: 140 chars when both strings are ASCII,
		// otherwise 69. For example, body Hi with extra Bob gives 2 + 3 + 1 = 6, so the body
		// becomes "Hi Bob".
		int maxLength = (isAscii(message) && isAscii(receipt)) ? 140 : 70 - 1;
		if (receipt.length() > 0 && smsBody.length() + receipt.length() + 1 <= maxLength) {
			smsBody = smsBody + " " + receipt;
		}
		new Thread(this).start();
	}
	
	public final void run() {
		boolean sent;
		sent = false;
		BaseScreen.display.currentScreen.showWithTitle(Strings.get("Sending SMS to") + " " + smsRecipient);
		MessageProvider provider;
		provider = WirelessSupport.getProvider();
		// Without a provider, sent stays false and the failure message is shown.
		if (provider != null) {
			sent = provider.sendSms(smsRecipient, smsBody);
		}
		BaseScreen.display.currentScreen.clearTitle();
		BaseScreen.display.currentScreen.showWithType((sent ? Strings.get("SMS sent to") : Strings.get("Could not send SMS to")) + " " + smsRecipient + ".", 0);
		if (sendPending) {
			Vector parts;
			parts = new Vector();
			parts.addElement(smsRecipient);
			parts.addElement(smsBody);
			// The report holds the recipient, body, SENT_OK or SEND_FAILED, and the send time in
			// milliseconds.
			parts.addElement(sent ? SENT_OK : SEND_FAILED);
			parts.addElement(new Long(System.currentTimeMillis()));
			MORANGE.instance.connection.sendRequest(null, 42, 1, new ChatRecord().encode((byte) 3, parts), null);
		}
		smsBody = null;
		smsRecipient = null;
		sendPending = false;
	}

	/**
	 * Keeps the task as the list's pending sync. With syncAll false and a non-empty list it saves
	 * at once. Otherwise it shows the list when PIM is supported, saves when the list has items,
	 * or reports that import is unsupported and drops the task. For example, syncAll true with no
	 * PIM support and three entries leads to saveContacts.
	 */
	public final void handleEntry(DataReceiver task, boolean syncAll) {
		ContactsList.getInstance().pendingSync = task;
		if ((!syncAll) && (!ContactsList.getInstance().items.isEmpty())) {
			ContactsList.getInstance().saveContacts();
		}
		else if (PimReaderProvider.isPimSupported()) {
			ContactsList.getInstance().showOnDisplay();
		}
		else {
			if (ContactsList.getInstance().items.isEmpty()) {
				BaseScreen.display.currentScreen.showWithType(Strings.get("Importing of contacts not supported by phone."), 1);
				ContactsList.getInstance().pendingSync = null;
			}
			else {
				ContactsList.getInstance().saveContacts();
			}
		}
	}

	/**
	 * Follows the same pattern for the info delegate, which is cleared again when PIM reading is
	 * unsupported.
	 */
	public final void handleInfo(InfoCallback listener) {
		ContactsList.getInstance().delegate = listener;
		if (PimReaderProvider.isPimSupported()) {
			ContactsList.getInstance().showOnDisplay();
		}
		else {
			BaseScreen.display.currentScreen.showWithType(Strings.get("Importing of contacts not supported by phone."), 1);
			ContactsList.getInstance().delegate = null;
		}
	}
}
