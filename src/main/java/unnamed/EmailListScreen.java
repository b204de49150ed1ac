/*
 * Keeps the singleton list of Email records, backed by a record store, and exchanges mail packets
 * with the server on dispatcher channel 3. Outgoing requests go through sendRequest, and the
 * replies come back to handle, which dispatches on the envelope type. A type 104 reply sets the
 * count of emails waiting on the server, and each type 101 reply delivers one email and lowers
 * that count. onNewEmail, onItemSelected, deleteItem and loadFromStore keep unreadCount in step
 * with the status byte, where status 0 means unread. Menu commands are rebuilt from the selected
 * email and the pending count.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Email list screen. Shows incoming emails with alert panel, push notification,
 * and live updates.
 */
public final class EmailListScreen extends ItemListScreen implements UiCallback,
        PacketProcessor, AlertSource {

	/**
	 * Assigned inside the constructor, so getInstance can return it without keeping the result of
	 * new.
	 */
	public static EmailListScreen instance;
	private MORANGE app;

	private Command replyCommand;
	private Command forwardCommand;
	private Command resendCommand;
	private Command separatorCommand3;
	private MenuItem getEmailsCommand;
	/**
	 * Counts emails whose status byte is 0; it is recounted from scratch in loadFromStore and
	 * adjusted one at a time elsewhere.
	 */
	public int unreadCount;
	/**
	 * True while the new-mail alert is raised; getImage shows the indicator icon only in this
	 * state.
	 */
	private boolean active;
	/**
	 * Number of emails the server reported as waiting in its last type 104 reply, lowered by one
	 * for each type 101 email.
	 */
	private int pendingCount;

	/**
	 * Keys under which the settings below are kept in ConfigStore.
	 */
	public static String lastEmailBoxKey = "LAST_EMAILBOX";
	public static String maxEmailCountKey = "MAX_EMAILCOUNT";
	public static String emailPushEnabledKey = "EMAIL_ENABLE_PUSH";
	public static boolean pushEnabled;
	public static int alertDuration;
	public static int batchSize;
	public static int lastEmailBox;
	public static int maxEmailCount;

	static {
		// A stored value that is not a decimal integer makes parseInt throw during class
		// initialization.
		lastEmailBox = Integer.parseInt(ConfigStore.loadConfigWithDefault(lastEmailBoxKey, "0"));
		// Push is on when nothing is stored, because the default is "1"; any stored value other
		// than exactly "1" turns it off.
		pushEnabled = ConfigStore.loadConfigWithDefault(emailPushEnabledKey, "1").equals("1");
		maxEmailCount = Integer.parseInt(ConfigStore.loadConfigWithDefault(maxEmailCountKey, "50"));
		// alertDuration is passed to alertThrottled, and batchSize is sent with each fetch
		// request.
		alertDuration = 3000;
		batchSize = 1000;
	}

	/**
	 * Private, so the screen is created only through getInstance.
	 */
	private EmailListScreen() {
		super(Strings.get("Email"), 1);
		instance = this;
		app = MORANGE.instance;
		setNewMailAlert(false);
		unreadCount = 0;

		// Initialize context commands
		resendCommand = new Command(Strings.get("Resend"), Command.ITEM, defaultCommand.getPriority() + 1);
		// Priorities are offsets from the default command, so the context commands sort after it
		// as Resend, Reply, Forward, then Compose.
		replyCommand = new Command(Strings.get("Reply"), Command.ITEM, defaultCommand.getPriority() + 2);
		forwardCommand = new Command(Strings.get("Forward"), Command.ITEM, defaultCommand.getPriority() + 3);

		// Override compose command
		addCommand = new Command(Strings.get("Compose"), Command.SCREEN, defaultCommand.getPriority() + 4);

		// The separator sorts just after the select-none slot, and Get emails sorts 10 places
		// after the separator.
		separatorCommand3 = new Command("-", Command.SCREEN, selectNoneCommandSlot.getPriority() + 1);
		getEmailsCommand = new MenuItem(0, Strings.get("Get emails"), 1,
				separatorCommand3.getPriority() + 10, null);

		// sendRequest also targets channel 3, so replies to this screen's requests are routed back
		// to handle.
		app.connection.dispatcher.registerProcessor(3, this);

		EmailHandler.ensureInstance();
		SettingsScreen.ensureInstance().addCallback("email", this, getTitle2());
	}

	/**
	 * Synchronized so that two threads making the first call cannot both build a screen.
	 */
	public static synchronized EmailListScreen getInstance() {
		if (instance == null) {
			new EmailListScreen();
		}

		return instance;
	}

	/**
	 * Turning the alert off removes this screen from the alert panel, while turning it on only
	 * sets the flag; the panel is shown by onNewEmail.
	 */
	public final void setNewMailAlert(boolean on) {
		active = on;

		if (!active) {
			AlertPanel.getInstance().remove(this);
		}
	}

	public final PropertyHolder createItemAt(int index) {
		return new Email(index);
	}

	/**
	 * Reloads the raw record data when the email has no key or cannot restore itself, and only
	 * when a store is set.
	 */
	public final void updateIfIncomplete(ByteBuffer record) {
		Email email = (Email)record;

		if ((TextUtil.isEmpty(email.getKey()) || !email.restore()) && store != null) {
			store.loadRecordData(record);
		}
	}

	/**
	 * A record whose index is 0 or less is new: it is added to the store and to items, and saved
	 * in full. Otherwise only the header is rewritten, and the body is saved only when isUpdate is
	 * true. The list is refiltered only if the item count changed. Returns the record index, or -1
	 * when no store is set.
	 */
	public final int storeItem(ByteBuffer record, boolean isUpdate) {
		if (store == null) {
			return -1;
		}

		int size = items.size();
		Email email = (Email)record;

		if (record.getIndex() <= 0) {
			store.addRecord(record, items);
			email.save();
		} else {
			store.updateRecordHeader(record);
			if (isUpdate) {
				email.save();
			}
		}

		if (items.size() != size) {
			refilterItems();
		}

		return record.getIndex();
	}

	/**
	 * Removes a record from the store.
	 *
	 * @param record The record to remove
	 * @return index of the record or -1 if there is no store
	 */
	public final int removeFromStore(ByteBuffer record) {
		if (store == null) {
			return -1;
		}

		store.deleteRecord(record);
		((Email)record).delete();
		return record.getIndex();
	}

	/**
	 * After the base load, counts every item whose status byte is 0 as unread, then reloads the
	 * account list.
	 */
	public final void loadFromStore() {
		super.loadFromStore();

		// Count unread emails
		unreadCount = 0;
		synchronized(items) {
			for (int i = 0; i < items.size();) {
				Email email = (Email)items.elementAt(i++);

				if (email.getByte((byte)0) == 0) {
					unreadCount++;
				}
			}
		}

		if (unreadCount < 0) {
			unreadCount = 0;
		}

		EmailAccountList.getInstance().loadFromStore();
	}

	/**
	 * The separator is always added. Get emails appears only when push is off and the server
	 * reported waiting mail. Compose is dropped when there are no accounts, and the context
	 * commands need a selection.
	 */
	public final void addCommands(Vector commands) {
		// Main menu commands
		addCommandSorted(commands, separatorCommand3);

		if (!pushEnabled && pendingCount > 0) {
			addCommandSorted(commands, getEmailsCommand);
		}

		if (!EmailAccountList.getInstance().hasItems()) {
			commands.removeElement(addCommand);
		}

		// Context commands
		if (getSelectedItem2() == null) {
			return;
		}

		addCommandSorted(commands, forwardCommand);

		Email email = getSelectedEmail();

		if (email.isReceived()) {
			addCommandSorted(commands, replyCommand);
		}

		if (email.isPendingOrFailed()) {
			addCommandSorted(commands, resendCommand);
		}
	}

	/**
	 * Returns null when the selected holder is not an Email.
	 */
	private Email getSelectedEmail() {
		PropertyHolder pl = getSelectedItem2();

		if (pl instanceof Email) {
			return (Email)pl;
		}

		return null;
	}

	/**
	 * Called when a new email is received.
	 */
	public final void onNewEmail(Email email) {
		// Only unread emails raise alerts, and then only while this screen is not shown; the first
		// alert also triggers a repaint.
		if (email.getByte((byte)0) == 0) {
			unreadCount++;
			if (!isCurrent()) {
				if (!active) {
					if (BaseScreen.display.isReady()) {
						BaseScreen.display.repaint();
					}
				}

				setNewMailAlert(true);

				HomeScreen homeScreen = (HomeScreen)ComponentRegistry.lookup("HomeInterface");

				if (homeScreen != null) {
					String template = Strings.get("You have new email.");
					ListRow row = new ListRow(homeScreen.getForm(),
					                          template, email.getText(0),
					                          email.getText(1),
					                          email.getDateText(),
					                          2, email.getIcon(), email.getOverlayIcon());
					// Tag -1000 marks the row so that onLayoutChanged and onItemSelected can
					// select it with selectItem(-1000).
					row.rowIndex = -1000;
					row.tag = -1000;
					row.setUrl("moemail:_ShowEmailList");
					homeScreen.addItem(row);
				}

				MORANGE.instance.alertThrottled(60000, alertDuration,
				                   MORANGE.bringToForeground, MORANGE.vibrationEnabled,
				                   MORANGE.flashBacklightEnabled,
				                   MORANGE.audioAlertEnabled ?
				                   "/email/alert.amr" : null);

				// Show alert panel and notification
				if (homeScreen == null ||
				    homeScreen.getForm().isCurrent() == false) {
					// The notification appears only when the home form is absent or not on screen.
					NotificationCenter.getInstance().show(Strings.get("New Email") +
					                       ": " + email.getText(0),
					                       email.getText(1), email);
				}

				AlertPanel.getInstance().show(this, false);
			}
		}

		// Every email is inserted whatever its status, then the list is cut back to maxEmailCount.
		insertItem(email);
		trimTo(maxEmailCount);
		refreshIfCurrent();
	}

	/**
	 * Returns true only for the four commands handled by this screen, so other commands are left
	 * to the caller.
	 */
	public final boolean onCustomCommand(Command cmd) {
		if (cmd == replyCommand) {
			replyToEmail(getSelectedEmail(), false);
			return true;

		} else if (cmd == forwardCommand) {
			forwardEmail(getSelectedEmail());
			return true;

		} else if (cmd == resendCommand) {
			resendEmail(getSelectedEmail());
			return true;

		} else if (cmd == getEmailsCommand) {
			requestFetch();
			return true;
		}

		return false;
	}

	public final void onLayoutChanged() {
		setNewMailAlert(false);
		HomeScreen homeScreen = (HomeScreen)ComponentRegistry.lookup("HomeInterface");

		if (homeScreen != null) {
			homeScreen.selectItem(-1000);
		}

		super.onLayoutChanged();
	}

	/**
	 * Opens an empty compose screen.
	 */
	public final void onInit() {
		new ComposeEmailScreen().open(null, null, null, null, null, null, null, true);
	}

	/**
	 * The unread count is lowered only for an unread email and never below zero. The local record
	 * is removed before a type 4 request carrying strings 3 and 0 is sent at priority 1, which the
	 * offline check does not block.
	 */
	public final void deleteItem(PropertyHolder item, boolean isUpdate) {
		if (item == null || !(item instanceof Email)) {
			return;
		}

		Email email = (Email)item;

		if (email.getByte((byte)0) == 0 && unreadCount > 0) {
			unreadCount--;
		}

		removeFromStore(email);
		removeItem(email);

		Vector parts = new Vector();
		parts.addElement(email.getString((byte)3));
		parts.addElement(email.getString((byte)0));
		sendRequest(null, (byte)4, parts, 1);
	}

	public final void openItem(PropertyHolder item) {
		onItemSelected(item);
	}

	/**
	 * Opens the given email.
	 */
	public final void onItemSelected(PropertyHolder email) {
		// Opening an unread email sets its status to 1 and stores only its header, because
		// isUpdate is false. The unread count is lowered and the alert is cleared.
		if (email == null || !(email instanceof Email)) {
			return;
		}

		if (((Email)email).getByte((byte)0) == 0) {
			((Email)email).setByte((byte)0, (byte)1);
			storeItem((Email)email, false);
			unreadCount--;
			setNewMailAlert(false);

			HomeScreen homeScreen = (HomeScreen)ComponentRegistry.lookup("HomeInterface");

			if (homeScreen != null) {
				homeScreen.selectItem(-1000);
			}
		}

		// Status 4 opens the email in the compose screen instead of the display screen
		if (((Email)email).getByte((byte)0) == 4) {
			// An email with status 4 opens in the compose screen with its To, subject and body
			// filled in, between beginUpdate and endUpdate.
			try {
				((Email)email).beginUpdate();
				String to = ((Email)email).getToText();
				String subject = ((Email)email).getString((byte)1);
				String content = TextUtil.nullToEmpty(((Email)email).body == null ?
				                                      "" : ((Email)email).body.text);
				new ComposeEmailScreen().open(to, null, null, subject, content, null, (Email)email, true);
				((Email)email).endUpdate();
			} catch (Exception e) {
				MORANGE.logMessage("openEmail: " + e);
			}
		} else {
			DisplayEmail.show(((Email)email));
		}
	}

	/**
	 * Only priority 0 requests are refused while loginState is not 1. The key travels with the
	 * request and returns as str in handle, where types 1 and 2 use it to find the email.
	 */
	public final void sendRequest(String key, byte type,
	                              Vector values,
	                              int priority) {
		if (priority == 0 && app.connection.loginState != 1) {
			showWithType(Strings.get("You are offline."), 1);
			return;
		}

		MessageEnvelope mailRequest = new MessageEnvelope();
		EnvelopeBase request = mailRequest.encode(type, values);

		// Send request
		app.connection.sendRequest(key, 3, priority,
		                  request, null);
	}

	/**
	 * With no original id the request uses mode 1 and carries only the email; otherwise it uses
	 * mode 2 and puts the original id first. The email's string 0 is the key.
	 */
	public final void resendEmail(Email email) {
		if (email == null) {
			return;
		}

		Vector records = new Vector();
		int mode;
		String originalId = email.getOriginalId();

		if (TextUtil.isEmpty(originalId)) {
			mode = 1;
		} else {
			mode = 2;
			records.addElement(originalId);
		}

		records.addElement(email);
		sendRequest(email.getString((byte)0), (byte)mode, records, 2);
		BaseScreen.display.currentScreen.showWithType(Strings.get("Email resent."), 0);
	}

	/**
	 * Opens a reply to the given email.
	 */
	public final void replyToEmail(Email email, boolean replyAll) {
		if (email == null) {
			return;
		}

		// Generate headers using email parameters
		email.beginUpdate();
		// For reply-all, Cc is copied and the original To is appended to the reply address; for
		// example, "a@x" and "b@y" give "a@x,b@y".
		String to = email.getReplyAddress();
		String cc = "";
		String subject = Strings.get("Re") + ": " +
		                 email.getString((byte)1);

		if (replyAll) {
			String temp;

			if (!TextUtil.isEmpty(temp = email.getCcText())) {
				cc += temp;
			}

			if (!TextUtil.isEmpty(temp = email.getToText())) {
				to += ("," + temp);
			}
		}

		// The reply body quotes the email with no header line and no length limit.
		String content = buildEmailText(email, false, -1);
		email.endUpdate();

		Vector parts = new Vector();
		parts.addElement(content);
		new ComposeEmailScreen().openWithMode(to, null, cc, subject, parts,
		                                 null, email, (byte)1, true);
	}

	/**
	 * A contentLimit of 0 or less keeps the whole body; with a limit of 100, a 250-character body
	 * keeps its first 100 characters. To, Cc and Time lines are written only when present.
	 */
	private static String buildEmailText(Email email, boolean includeQuoteHeader, int contentLimit) {
		StringBuffer textBuilder = new StringBuffer();

		if (includeQuoteHeader) {
			textBuilder.append("\n--- ").append(Strings.get("Original Message")).append(" ---\n");
		}

		// one's own mail has no sender: it was sent from its mailbox
		textBuilder.append(Strings.get("From")).append(": ").append(email.isReceived() ? email.getSender() : email.getString((byte)3)).append("\n");

		String to = email.getToText();

		if (!TextUtil.isEmpty(to)) {
			textBuilder.append(Strings.get("To")).append(": ").append(to).append("\n");
		}

		String cc = email.getCcText();

		if (!TextUtil.isEmpty(cc)) {
			textBuilder.append(Strings.get("Cc")).append(": ").append(cc).append("\n");
		}

		// A time of 0 or less counts as unknown, and the Time line is skipped.
		long sentTime = email.getLong((byte)0);

		if (sentTime > 0) {
			textBuilder.append(Strings.get("Time")).append(": ").append(TimeFormatter.formatDateTimeShort(sentTime)).append("\n");
		}

		String body = email.body == null ? "" : email.body.text;

		if (contentLimit > 0 && body.length() > contentLimit) {
			body = body.substring(0, contentLimit);
		}

		textBuilder.append(body);
		return textBuilder.toString();
	}

	public final void forwardEmail(Email email) {
		if (email == null) {
			return;
		}

		email.beginUpdate();
		String subject = Strings.get("Fw") +
		                 ": " + email.getString((byte)1);
		// The quote header is added only for emails this user sent.
		String content = buildEmailText(email, !email.isReceived(), -1);

		email.endUpdate();

		// Extract attachment data
		Vector parts = null;
		Vector attachments = email.attachments;

		if (attachments != null && !attachments.isEmpty()) {
			// Each attachment becomes three entries: two strings and an Integer, hence the
			// capacity of three times the count.
			parts = new Vector(attachments.size() * 3);

			for (int i = 0; i < attachments.size(); i++) {
				EmailAttachment part = (EmailAttachment)attachments.elementAt(i);
				parts.addElement(part.getString((byte)0));
				parts.addElement(part.getString((byte)1));
				parts.addElement(new Integer(part.getInt((byte)0)));
			}
		}

		Object record = content;

		// Received mail passes its content to the compose screen wrapped in a Vector; sent mail
		// passes it as a plain String.
		if (email.isReceived()) {
			Vector v = new Vector();
			v.addElement(content);
			record = v;
		}

		new ComposeEmailScreen().openWithMode("", null, null, subject, record, parts, email,
		                       (byte)2, true);
	}

	/**
	 * Linear search that returns the first email whose string 0 equals the key, or null for an
	 * empty key or no match.
	 */
	private Email findEmailById(String emailKey) {
		if (TextUtil.isEmpty(emailKey)) {
			return null;
		}

		Email email = null;
		synchronized(items) {
			for (int i = 0; i < items.size(); i++) {
				Email currentEmail = (Email)items.elementAt(i);
				if (currentEmail.getString((byte)0).equals(emailKey)) {
					email = currentEmail;
					break;
				}
			}
		}
		return email;
	}

	public final String getEmptyMessage() {
		return Strings.get("You have no Emails.");
	}

	public final void onConnected() {
		EmailAccountList.getInstance().onUpdate();
	}

	public final void onDisconnected() {
		sendRequest(null, (byte)9, null, 0);
	}

	public final String getTitle2() {
		return Strings.get("Email");
	}

	public final void activate() {
		selectIndex(0);
		showOnDisplay();
	}

	/**
	 * The label is shown whenever the list is non-empty, not only when mail is unread.
	 */
	public final String getLabel() {
		return items.isEmpty() ? null : Strings.get("You have new email.");
	}

	public final Image getImage() {
		return active ? EmailIconTable.get(EmailIconTable.indIcon) : null;
	}

	/**
	 * Switching accounts clears the alert and the list, then opens both the email and account
	 * stores under the new storeKey.
	 */
	public final void onSelect(String storeKey) {
		setNewMailAlert(false);
		reset();

		super.setStore(new DualRecordStore("Email", storeKey));
		EmailAccountList.getInstance().reset();
		EmailAccountList.getInstance().setStore(new DualRecordStore("EmailAccount", storeKey));
	}

	public final void showSettings() {
		new EmailSettings().showOnDisplay();
	}

	public final void requestAccounts() {
		Vector parts = new Vector();
		parts.addElement(Strings.appVersion);
		sendRequest(null, (byte)8,
		                                 parts, 0);
	}

	/**
	 * Asks for the capped number of waiting emails and sends batchSize along with it.
	 */
	private void requestFetch() {
		Vector parts = new Vector();
		parts.addElement(new Integer(getDisplayCount()));
		parts.addElement(new Integer(batchSize));
		sendRequest(null, (byte)11, parts,
		            0);
	}

	/**
	 * Action 0 sets status 3, action 1 sets status 6, and any other value sets status 7; then only
	 * the header is stored.
	 */
	private void handleEmailAction(String emailKey, Vector data) {
		if (TextUtil.isEmpty(emailKey)) {
			return;
		}

		Email email = findEmailById(emailKey);

		if (email == null) {
			return;
		}

		Byte action = (Byte)data.elementAt(0);
		int actionIdx = action.byteValue();

		switch (actionIdx) {
		case 0:
			email.setByte((byte)0, (byte)3);
			break;
		case 1:
			email.setByte((byte)0, (byte)6);
			break;
		default:
			email.setByte((byte)0, (byte)7);
			break;
		}

		storeItem(email, false);
		refreshIfCurrent();
	}

	/**
	 * dataMode is ignored, and every packet is read as a MessageEnvelope.
	 */
	public final EnvelopeBase parse(int dataMode,
	                                        InputStream inputStream) throws IOException {

		MessageEnvelope mail = new MessageEnvelope();
		return mail.readFrom(inputStream);
	}

	/**
	 * Returns the actual number of emails to display.
	 */
	private int getDisplayCount() {
		// A maxEmailCount of 0 or less means no cap; with a cap of 50 and 80 waiting, this returns
		// 50.
		if (maxEmailCount > 0 && pendingCount > maxEmailCount) {
			return maxEmailCount;
		}

		return pendingCount;
	}

	/**
	 * The label changes only for a positive count, for example "Get emails [50]" when 80 are
	 * waiting and the cap is 50.
	 */
	private void setPendingCount(int count) {
		pendingCount = count;

		if (count > 0) {
			getEmailsCommand.label = Strings.get("Get emails") +
			                         " [" + getDisplayCount() +
			                         "]";
		}

		repaintDisplay();
	}

	public final void handle(String str, EnvelopeBase mutable) {
		// Nothing is processed unless the transmit result check passes. The attribute stored with
		// the request is removed whatever the type.
		if (StreamUtil.handleTransmitResult(mutable, this)) {
			try {
				MessageEnvelope envelope = (MessageEnvelope)mutable;
				Vector data = envelope.values;
				Object attribute = app.connection.removeAttribute(str);

				switch (envelope.type) {
				case 1:
				case 2:
					handleEmailAction(str, data);
					break;

				case 3:
					DisplayEmail.onEmailContent(envelope);
					break;

				case 6:
				case 8:
					EmailAccountList.getInstance().processEmailAccount(envelope, attribute);
					break;

				case 101:
					Email email = (Email)data.elementAt(0);
					storeItem(email, true);
					email.endUpdate();
					onNewEmail(email);
					repaintDisplay();

					// The count stays at zero if emails arrive without an earlier type 104 reply.
					if (pendingCount > 0) {
						setPendingCount(pendingCount - 1);
					}
					break;
				case 103:
					requestAccounts();
					break;

				case 104:

					// Reply contains the number of emails waiting
					Integer unread = (Integer)data.elementAt(0);
					setPendingCount(unread.intValue());

					// Automatically fetch emails.
					if (pushEnabled) {
						// With push on, the server's count triggers a fetch at once; otherwise the
						// user must choose Get emails.
						requestFetch();
					}

					break;
				default:
				}
			} catch (Exception e) {
				// Any failure, including a cast on an unexpected value, is only logged, and the
				// packet is dropped.
				MORANGE.logMessage("processEmail: " + e);
			}
		}
	}
}
