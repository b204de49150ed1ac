/*
 * Shows one email as a list of header fields, attachment links and linked body text. Each
 * fillEmail rebuilds every row along with the reply, reply-all, resend and More commands. Rows
 * carry their EmailAddress or EmailAttachment as user data, so selecting one opens an action menu
 * whose MenuItems hold that object as payload until onCustomCommand reads it back. One live screen
 * is kept in a static field from construction until goBack. More requests the full body; the reply
 * arrives through onEmailContent, is checked against the shown mail's key, stored, and the screen
 * is refilled.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class DisplayEmail extends ListScreen {
	/**
	 * Set by the constructor and cleared in goBack; onEmailContent delivers replies only while it
	 * is set.
	 */
	private static DisplayEmail instance;
	private Email currentEmail;
	
	private MORANGE appState;

	private Command replyCommand;
	private Command replyAllCommand;
	private Command deleteCommand;
	private Command forwardCommand;
	private Command resendCommand;
	private Command moreCommand;
	private MenuItem openFileAction;
	private MenuItem downloadAction;
	private MenuItem saveContactAction;
	private MenuItem writeEmailAction;
	/**
	 * Key and uid of the shown mail, taken in fillEmail and sent by requestContent; the key also
	 * filters content replies.
	 */
	private String messageUid = "";
	private String messageKey = "";
	/**
	 * Length of the body text held and the full length from the body record; when shownChars is
	 * below totalChars, the More command and row are added.
	 */
	private int shownChars = -1;
	private int totalChars = -1;
	private Vector attachments;

	public DisplayEmail() {
		instance = this;
		appState = MORANGE.instance;
		forwardCommand = new Command(Strings.get("Forward"), Command.SCREEN, 5);
		deleteCommand = new Command(Strings.get("Delete"), Command.SCREEN, 7);
		super.setCommandListener(this);
		openFileAction = new MenuItem(0, Strings.get("Open"), 1, 0, null);
		downloadAction = new MenuItem(0, Strings.get("Download"), 1, 1, null);
		saveContactAction = new MenuItem(0, Strings.get("Save"), 1, 0, null);
		writeEmailAction = new MenuItem(0, Strings.get("Write email"), 1, 1, null);
	}

	/**
	 * Reuses the live screen when one exists, so showing another mail refills it instead of
	 * building a new one.
	 */
	public static synchronized void show(Email email) {
		DisplayEmail screen;
		screen = (instance == null ? new DisplayEmail() : instance);
		screen.displayEmail(email);
	}

	/**
	 * Clearing instance after the base goBack makes the next show build a new screen and stops
	 * onEmailContent from reaching this one.
	 */
	public final void goBack() {
		currentEmail = null;
		super.goBack();
		instance = null;
	}

	private void displayEmail(Email email) {
		fillEmail(email);
		showOnDisplay();
	}

	private void addHeaderField(String label, String value) {
		super.addField(label, 49, -1, 15198183);
		super.addField(value, 34, -1, 15198183);
	}
	
	/**
	 * Does nothing for a null or empty list; otherwise adds the label, the addresses separated by
	 * ", " and a closing " " field.
	 */
	private void addAddressRow(String label, Vector vector) {
		if ((vector == null) || (vector.isEmpty())) {
			return;
		}
		super.addField(label, 49, -1, 15198183);
		for (int i = 0; (i < vector.size()); i++) {
			addAddress((EmailAddress) vector.elementAt(i));
			if (i < (vector.size() - 1)) {
				addField(", ", 32, -1, 15198183);
			}
		}
		addField(" ", 34, -1, 15198183);
	}
	
	/**
	 * The address is kept as user data so onItemAction can open the contact menu, and its slot 0
	 * string becomes the row's URL.
	 */
	private void addAddress(EmailAddress contact) {
		addField(contact.describe(), 32, -1, 15198183).setUserData(contact).setUrl(contact.getString((byte) 0));
	}

	private void fillEmail(Email email) {
		String statusText;
		String dateTime;
		Vector to;
		Vector cc;
		Vector bcc;
		String inbox;
		EmailAddress from;
		String subject;
		String bodyText;
		Vector attachmentItems;

		super.suspendRepaint(false);
		// On a refill of the same screen, the current scroll offset is kept as the position to
		// select again.
		if (currentEmail != null) {
			super.pendingSelect = super.scrollOffset;
		}
		currentEmail = email;
		reset();
		email.beginUpdate();
		// Commands are recreated for each mail, so none from the previous mail carry over.
		moreCommand = null;
		resendCommand = null;
		replyAllCommand = null;
		replyCommand = null;
		if (email.isPendingOrFailed()) {
			resendCommand = new Command(Strings.get("Resend"), Command.SCREEN, 6);
		}
		if (email.isReceived()) {
			replyCommand = new Command(Strings.get("Reply"), Command.SCREEN, 3);
		}
		this.messageKey = email.getString((byte) 0);
		this.messageUid = email.getString((byte) 3);
		EmailBody body = email.body == null ? new EmailBody() : email.body; // a mail whose record could not be read back
		this.shownChars = TextUtil.nullToEmpty(body.text).length();
		this.totalChars = body.getInt((byte) 0);
		statusText = email.getStatusText();
		dateTime = TimeFormatter.formatDateTime(email.getLong((byte) 0), false, true);
		cc = email.ccList;
		bcc = email.bccList;
		inbox = email.getString((byte) 3);
		from = null;
		to = email.toList;
		subject = email.getString((byte) 1);
		bodyText = TextUtil.nullToEmpty(body.text);
		if (email.isReceived()) {
			from = email.from;
			// Reply all is offered for received mail only when To or Cc holds at least one
			// address.
			if (((cc != null) && (!cc.isEmpty())) || ((to != null) && (!to.isEmpty()))) {
				replyAllCommand = new Command(Strings.get("Reply all"), Command.SCREEN, 4);
			}
		}
		this.attachments = email.attachments;
		attachmentItems = null;
		// Each attachment becomes an optional FilesInterface icon followed by a "name (size KB)"
		// row carrying the attachment, with "; " between attachments.
		if ((attachments != null) && (attachments.size() > 0)) {
			Renderable filesInterface;
			filesInterface = (Renderable) ComponentRegistry.lookup("FilesInterface");
			attachmentItems = new Vector();
			for (int i = 0; (i < attachments.size()); i++) {
				EmailAttachment attachment;
				attachment = (EmailAttachment) attachments.elementAt(i);
				String namePart;
				namePart = attachment.getString((byte) 1);
				TextItem attachmentItem;
				StringBuffer label;
				if (filesInterface != null) {
					attachmentItems.addElement(new SnapshotItem(this, filesInterface.getImage(namePart), 0));
				}
				label = new StringBuffer();
				label.append(namePart);
				label.append(" (");
				label.append(StreamUtil.toKilobytesCeil(attachment.getInt((byte) 0)));
				label.append("KB)");
				attachmentItem = new TextItem(this, label.toString(), 0, -1, -1, namePart);
				attachmentItem.setUserData(attachment);
				attachmentItems.addElement(attachmentItem);
				if (i < (attachments.size() - 1)) {
					attachmentItems.addElement(new TextItem(this, "; ", 0, -1, -1, null));
				}
			}
		}
		addHeaderField(Strings.get("Message Status") + ": ", statusText);
		// Received mail shows To, Cc, mailbox and From; sent mail shows To, Cc and Bcc instead.
		if (email.isReceived()) {
			addAddressRow(Strings.get("To") + ": ", to);
			addAddressRow(Strings.get("Cc") + ": ", cc);
			if (!TextUtil.isEmpty(inbox)) {
				addHeaderField(Strings.get("Mailbox") + ": ", inbox);
			}
			if (from != null) {
				addField(Strings.get("From") + ": ", 49, -1, 15198183);
				addAddress(from);
				addField(" ", 34, -1, 15198183);
			}
		}
		else {
			addAddressRow(Strings.get("To") + ": ", to);
			addAddressRow(Strings.get("Cc") + ": ", cc);
			addAddressRow(Strings.get("Bcc") + ": ", bcc);
		}
		addHeaderField(Strings.get("Date") + ": ", dateTime);
		addHeaderField(Strings.get("Subject") + ": ", subject);
		// With no kept position, selection goes to the last row added so far, which is the subject
		// value, before attachments and body are appended.
		if (super.pendingSelect < 0) {
			super.selectedIndex = items.size() - 1;
		}
		if (attachmentItems != null) {
			super.addField(Strings.get("Attachments:"), 17, -1, -1);
			for (int i = 0; (i < attachmentItems.size()); i++) {
				appendItem((Widget) attachmentItems.elementAt(i));
			}
		}
		super.appendLinkedText(bodyText, 0, -1, -1);
		email.endUpdate();
		// For example, a 500-char body of a 2000-char mail adds More and the row "500 characters
		// shown, 2000 characters in total."
		if (shownChars < totalChars) {
			moreCommand = new Command(Strings.get("More"), 1, 1);
			addPlaceholder();
			StringBuffer statusLabel;
			statusLabel = new StringBuffer();
			statusLabel.append(shownChars);
			statusLabel.append(Strings.get(" characters shown, "));
			statusLabel.append(totalChars);
			statusLabel.append(Strings.get(" characters in total."));
			super.addRow(statusLabel.toString());
		}
		setupItems();
		suspendRepaint(true);
	}
	
	/**
	 * Asks for the full body with uid, key, 0 and totalChars as request type 3;
	 * processContentResponse handles replies of type 3.
	 */
	private void requestContent() {
		Vector params;
		showWithCallbackOnly(Strings.get("Loading content"), MORANGE.instance.connection);
		params = new Vector();
		params.addElement(messageUid);
		params.addElement(messageKey);
		params.addElement(new Integer(0));
		params.addElement(new Integer(totalChars));
		EmailListScreen.getInstance().sendRequest(null, (byte) 3, params, 0);
	}

	/**
	 * Blocked in special mode. Otherwise, when FilesInterface exists, it offers Open, Download
	 * (only if a file system is supported) and Cancel, with the attachment as both items' payload.
	 */
	private void openAttachment(EmailAttachment attachment) {
		Renderable filesInterface;
		if (attachment == null) {
			return;
		}
		if (appState.isSpecialMode()) {
			requirePremium(Strings.get("view Email attachments."));
			return;
		}
		filesInterface = (Renderable) ComponentRegistry.lookup("FilesInterface");
		if (filesInterface != null) {
			openFileAction.payload = attachment;
			downloadAction.payload = attachment;
			Vector commands;
			commands = new Vector();
			commands.addElement(openFileAction);
			if (FileSystemProvider.isSupported()) {
				commands.addElement(downloadAction);
			}
			commands.addElement(MenuItem.cancelCommand);
			showWithCommands(Strings.get("Select an action") + "\n[" + attachment.getString((byte) 1) + "]", null, commands, 0);
		}
	}

	/**
	 * Save is offered only when the contact interface finds no entry for the address's slot 0
	 * string.
	 */
	private void openContact(EmailAddress contact) {
		ScreenListener contactInterface;
		if (contact == null) {
			return;
		}
		contactInterface = (ScreenListener) ComponentRegistry.lookup("ContactInterface");
		if (contactInterface != null) {
			saveContactAction.payload = contact;
			writeEmailAction.payload = contact;
			Vector commands;
			commands = new Vector();
			if (!contactInterface.handleText(contact.getString((byte) 0))) {
				commands.addElement(saveContactAction);
			}
			commands.addElement(writeEmailAction);
			commands.addElement(MenuItem.cancelCommand);
			showWithCommands(Strings.get("Select an action") + "\n[" + contact.describe() + "]", null, commands, 0);
		}
	}

	/**
	 * Rows carrying an attachment or an address open their action menus; any other row goes to the
	 * base handler.
	 */
	public final boolean onItemAction(Widget row) {
		if (row.getUserData() instanceof EmailAttachment) {
			openAttachment((EmailAttachment) row.getUserData());
			return true;
		}
		if (row.getUserData() instanceof EmailAddress) {
			openContact((EmailAddress) row.getUserData());
			return true;
		}
		return super.onItemAction(row);
	}

	public final void addCommands(Vector commands) {
		addCommandSorted(commands, forwardCommand);
		addCommandSorted(commands, deleteCommand);
		addCommandSorted(commands, replyCommand);
		addCommandSorted(commands, replyAllCommand);
		addCommandSorted(commands, deleteCommand);
		addCommandSorted(commands, forwardCommand);
		addCommandSorted(commands, resendCommand);
		addCommandSorted(commands, moreCommand);
	}
	
	public final boolean onCustomCommand(Command command) {
		Renderable filesInterface;
		ScreenListener contactInterface;
		EmailAttachment attachment;
		EmailAddress contact;
		releaseComponent();
		if (command == deleteCommand) {
			if (currentEmail != null) {
				// Nothing is deleted at this point.
				showWithType(Strings.get("Confirm to delete?"), 12);
			}
		}
		else if (command instanceof MenuItem) {
			switch (((MenuItem) command).type) {
				case 0:
					// Open and Download pass the attachment's slot 0 string, name and size to
					// FilesInterface through different calls.
					if ((command == openFileAction) || (command == downloadAction)) {
						filesInterface = (Renderable) ComponentRegistry.lookup("FilesInterface");
						if (filesInterface != null) {
							if (command == openFileAction) {
								attachment = (EmailAttachment) openFileAction.payload;
								filesInterface.registerResource(attachment.getString((byte) 0), attachment.getString((byte) 1), attachment.getInt((byte) 0));
							}
							else if (command == downloadAction) {
								attachment = (EmailAttachment) downloadAction.payload;
								filesInterface.unregisterResource(attachment.getString((byte) 0), attachment.getString((byte) 1), attachment.getInt((byte) 0));
							}
						}
					}
					else if ((command == saveContactAction) || (command == writeEmailAction)) {
						contactInterface = (ScreenListener) ComponentRegistry.lookup("ContactInterface");
						if (contactInterface != null) {
							if (command == saveContactAction) {
								contact = (EmailAddress) saveContactAction.payload;
								contactInterface.handleMessage(contact.getString((byte) 1), contact.getString((byte) 0), null, null, null, true);
							}
							else if (command == writeEmailAction) {
								contact = (EmailAddress) writeEmailAction.payload;
								new ComposeEmailScreen().open(contact.getString((byte) 0), contact.getString((byte) 1), null, null, null, null, null, true);
							}
						}
					}
					return true;

				case 3:
					return true;

				case 2:
					// The mail is deleted before goBack, because goBack clears currentEmail.
					EmailListScreen.getInstance().deleteItem(currentEmail, true);
					goBack();
					return true;

				default:
					return false;
			}
		}
		else if (command == replyCommand) {
			EmailListScreen.getInstance().replyToEmail(currentEmail, false);
		}
		else if (command == replyAllCommand) {
			EmailListScreen.getInstance().replyToEmail(currentEmail, true);
		}
		else if (command == forwardCommand) {
			EmailListScreen.getInstance().forwardEmail(currentEmail);
		}
		else if (command == resendCommand) {
			EmailListScreen.getInstance().resendEmail(currentEmail);
		}
		else {
			if (command != moreCommand) {
				return false;
			}
			// The full body is fetched only when isPremium returns true.
			if (isPremium()) {
				requestContent();
			}
		}
		return true;
	}

	/**
	 * Drops replies whose key differs from the shown mail's. Otherwise it stores the new body with
	 * the mail and refills the screen inside a begin/end update pair; failures are logged, not
	 * thrown.
	 */
	private void onContentResponse(MessageEnvelope e) {
		if (dirty) {
			return;
		}
		Vector parts;
		EmailBody body;
		clearTitle();
		try {
			parts = e.values;
			// the mailbox is not used here; the id must be the shown mail's
			parts.elementAt(0);
			if (!TextUtil.equalsNonEmpty((String) parts.elementAt(1), messageKey)) {
				return; // the content of another mail than the one shown
			}
			body = (EmailBody) parts.elementAt(2);
			currentEmail.beginUpdate();
			currentEmail.body = body;
			EmailListScreen.getInstance().storeItem(currentEmail, true);
			fillEmail(currentEmail);
			currentEmail.endUpdate();
		} catch (Exception ex) {
			MORANGE.logMessage("DisplayEmail.onRespGetEmailContent: " + ex);
		}
	}
	
	/**
	 * Static entry for content replies, ignored when no screen is live.
	 */
	public static void onEmailContent(MessageEnvelope e) {
		DisplayEmail screen;
		screen = DisplayEmail.instance;
		if (screen != null) {
			screen.processContentResponse(e);
		}
	}

	/**
	 * Only type 3 replies are handled; others are dropped.
	 */
	private void processContentResponse(MessageEnvelope e) {
		try {
			switch (e.type) {
				case 3:
					onContentResponse(e);
					break;
			}
		}
		catch (Exception ex) {
			MORANGE.logMessage("processGetEmailContent: " + ex);
		}
	}
}
