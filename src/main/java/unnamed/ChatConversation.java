package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One open conversation: with an IM contact (IM service), a community friend or a chat
 * room (contact.getCommunityId() is then the ChatSession or ChatRoom). Its window is a
 * ChatForm; the open conversations are the tabs of ChatScreen.messageList.
 */
public final class ChatConversation implements Renamable {
	public ListEntry contact;
	public ChatForm form;
	/** The last message received, for the alert. */
	public String lastText;
	/** My picture in a community or room conversation. */
	public Image myImage;
	/** A highlighted conversation (e.g. a community friend so marked). */
	public boolean highlighted;
	/** A message came while the conversation was not on screen. */
	private boolean unread;
	private Image tabSource;
	private Image tabImage;

	public ChatConversation(ListEntry contact) {
		this.contact = contact;
		contact.setChat(this);
		ChatScreen.getInstance().addMessageEntry(this);
	}

	private static CommunityInterface community() {
		return (CommunityInterface) ComponentRegistry.lookup("CommunityInterface");
	}

	/** The window of the conversation, made on first use. */
	public final ChatForm createForm() {
		if (form == null) {
			form = new ChatForm(this);
		}
		return form;
	}

	public final void show() {
		createForm();
		setUnread(false);
		form.showOnDisplay();
	}

	/** Ends the conversation: the tab goes, and a community or room conversation is closed there too. */
	public final void close() {
		ChatScreen screen = ChatScreen.getInstance();
		screen.removeMessageEntry(this);
		screen.removeMessage(this);
		if (contact.getChat() == this) {
			contact.setChat(null);
		}
		Object target = contact.getCommunityId();
		CommunityInterface community;
		if (target != null && (community = community()) != null) {
			community.closeTarget(target);
		}
	}

	/** Drops the window and its rows. */
	public final void dispose() {
		if (form != null) {
			form.reset();
			form = null;
		}
	}

	/** The contact went on line or off line: a line in the conversation says so. */
	public final void setOnline(boolean online) {
		if (form == null || form.online == online) {
			return;
		}
		if (online) {
			form.onPeerOnline();
		} else {
			form.onPeerOffline();
		}
	}

	public final void receive(String text) {
		receiveFrom(contact.getDisplayName(), text);
	}

	/** A message from the contact, or from a member of a room. */
	public final void receiveFrom(String sender, String text) {
		createForm().setTypingState(false);
		form.appendMessage(sender, text, contact.getImage(), contact);
		lastText = sender + ": " + text;
		markUnread();
	}

	/** A picture from the other side, after a line with the sender's name if withName. */
	public final void receivePicture(Image image, boolean withName) {
		if (image == null) {
			return;
		}
		if (withName) {
			receiveFrom(contact.getDisplayName(), " ");
		}
		createForm().appendMessage(null, " ", StreamUtil.scaleImage(image, ListScreen.getContentWidth() - 8), null);
		markUnread();
	}

	private void markUnread() {
		if (!form.isCurrent()) {
			setUnread(true);
			ChatScreen.getInstance().addMessage(this);
		}
	}

	/** Typing notice of the other side: 1 writing, 2 stopped. */
	public final void setTyping(byte state) {
		if (form != null) {
			form.setTypingState(state == 1);
		}
	}

	/** The contact's name or text changed. */
	public final void updateContact() {
		tabSource = null;
		if (form != null) {
			form.markDirty();
			BaseScreen.repaintDisplay();
		}
	}

	/** My picture changed: the rows of my messages show the new one. */
	public final void refreshAvatar() {
		if (form != null) {
			form.clearHandlers();
		}
	}

	public final String getSubtitle() {
		String text = contact.getString((byte) 2);
		if (TextUtil.isEmpty(text) && !contact.getString((byte) 0).equals(contact.getDisplayName())) {
			text = contact.getString((byte) 0);
		}
		return TextUtil.isEmpty(text) ? null : text;
	}

	/** My picture, shown by my messages. */
	public final Image getAvatar() {
		ChatAccount account = contact.getAccount();
		return account != null && account.header != null ? account.header.getImage() : myImage;
	}

	/** My record (the IM account's header), or null. */
	public final ListEntry getEntry() {
		ChatAccount account = contact.getAccount();
		return account != null ? account.header : null;
	}

	/** The tab of the conversation: the contact's picture or presence, the account type or the room icon. */
	public final Image getDefaultImage() {
		Image source = contact.getIcon();
		if (source == null) {
			ChatAccount account = contact.getAccount();
			if (account != null && account.header != null) {
				source = ChatAccount.getAvatarIcon(account.header.getByte((byte) 0), true);
			} else {
				source = ImageCache.get(contact.getCommunityId() instanceof ChatRoom ? ChatImages.chatRoomKey : ImageCache.defaultIconId);
			}
		}
		if (source != tabSource) {
			tabSource = source;
			tabImage = ImageCache.createSmallIcon(source);
		}
		return tabImage;
	}

	/** The badge of the tab: a new message, or a highlighted conversation. */
	public final Image getImage() {
		if (unread) {
			return ImageCache.loadIcon(ChatImages.indicatorKey);
		}
		return highlighted ? ImageCache.loadIcon(ImageCache.selectedKey) : null;
	}

	/** Opening (1) and closing (2) the write box tell the other side that I am writing. */
	public final void setComposeState(byte state) {
		Object target = contact.getCommunityId();
		if (target != null) {
			CommunityInterface community = community();
			if (community != null) {
				community.sendFlag(target, state);
			}
			return;
		}
		ChatAccount account = contact.getAccount();
		if (account == null || account.status != 2) {
			return;
		}
		Vector v = new Vector();
		v.addElement(account);
		v.addElement(new Byte(state));
		v.addElement(contact);
		ChatAccounts.getInstance().sendRequest((byte) 21, v, null, 0, null);
	}

	/** Marks the conversation as calling for attention (a new message) or seen. */
	public final void setUnread(boolean attention) {
		unread = attention;
		if (!attention) {
			ChatScreen.getInstance().removeMessage(this);
		}
	}

	public final void sendText(String text) {
		Object target = contact.getCommunityId();
		if (target != null) {
			CommunityInterface community = community();
			if (community != null) {
				community.sendText(target, text);
			}
			return;
		}
		sendToContact((byte) 1, text, null);
	}

	public final void sendPicture(byte[] data, Image image) {
		createForm().appendMessage("", " ", StreamUtil.scaleImage(image, ListScreen.getContentWidth() - 8), getEntry());
		Object target = contact.getCommunityId();
		if (target != null) {
			CommunityInterface community = community();
			if (community != null) {
				community.sendBytes(target, data);
			}
			return;
		}
		sendToContact((byte) 24, "", data);
	}

	public final void sendFile(byte[] data, String name) {
		if (data == null || contact.hasValue()) {
			return;
		}
		createForm().appendMessage("", Strings.get("File") + ": " + name, getAvatar(), getEntry());
		sendToContact((byte) 25, name, data);
	}

	/** IM request 1 (text), 24 (picture) or 25 (file) from my account to the contact. */
	private void sendToContact(byte type, String text, byte[] data) {
		ChatAccount account = contact.getAccount();
		if (account == null || account.header == null) {
			return;
		}
		Vector v = new Vector();
		v.addElement(account.header);
		v.addElement(contact);
		v.addElement(text);
		if (data != null) {
			v.addElement(data);
		}
		ChatAccounts.getInstance().sendRequest(type, v, null, 0, null);
	}
}
