package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One IM record of the gateway: the header of an IM account (ChatAccount.header) or a
 * contact (buddy row of ChatScreen). A conversation of a community friend or a chat
 * room also has one, with its target in getCommunityId().
 *
 * Fields: string 0 ID, 1 nickname, 2 personal message; byte 0 IM type, 1 presence
 * (0 offline/invisible, 1 online, 2 away, 3 busy); int 0 account flags, 1 features
 * (4 picture, 8 file).
 *
 * Wire record: u8 count, then count x (u8 tag, varint length, data). Tags: 1/2/3 strings
 * 0/1/2 (UTF-8), 11/12 bytes 0/1, 28/29 ints 0/1 (4 bytes), 20 a group name (repeated).
 * The varint length is 7 bits a byte, high bit set on all but the last byte.
 */
public class ListEntry extends PropertyHolder {
	private static final byte TAG_ID = 1;
	private static final byte TAG_TYPE = 11;
	private static final byte TAG_GROUP = 20;
	private static final byte TAG_FLAGS = 28;

	private static final byte ACCOUNT = 0;
	private static final byte CHAT = 1;
	private static final byte GROUPS = 2;
	private static final byte TARGET = 3;

	public ListEntry() {
		super(ChatScreen.getInstance());
	}

	public ListEntry(InputStream in) throws IOException {
		this();
		int count = in.read();
		for (int i = 0; i < count; i++) {
			int tag = in.read();
			byte[] data = StreamUtil.readVarLengthBytes(in);
			if (tag >= TAG_ID && tag < TAG_ID + 3) {
				setString((byte) (tag - TAG_ID), TextUtil.decodeUtf8(data));
			} else if (tag >= TAG_TYPE && tag < TAG_TYPE + 2) {
				setByte((byte) (tag - TAG_TYPE), data == null ? 0 : data[0]);
			} else if (tag >= TAG_FLAGS && tag < TAG_FLAGS + 2) {
				setInt((byte) (tag - TAG_FLAGS), StreamUtil.readIntFromBytes(data));
			} else if (tag == TAG_GROUP) {
				addCategory(TextUtil.decodeUtf8(data));
			}
		}
	}

	/** A second row of the same contact (shown under another group): it shares the record. */
	public ListEntry(StateBuffer record) {
		this();
		this.store = record;
	}

	public byte stringCount() {
		return 3;
	}

	public byte intCount() {
		return 2;
	}

	public byte byteCount() {
		return 2;
	}

	public byte objectCount() {
		return 4;
	}

	private static void writeField(OutputStream out, int tag, byte[] data) throws IOException {
		int len = data == null ? 0 : data.length;
		out.write(tag);
		int shift = 28;
		while (shift > 0 && (len >> shift) == 0) {
			shift -= 7;
		}
		for (; shift > 0; shift -= 7) {
			out.write(((len >> shift) & 0x7f) | 0x80);
		}
		out.write(len & 0x7f);
		if (len > 0) {
			out.write(data);
		}
	}

	private static byte[] intBytes(int value) {
		return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	/** Writes the key of the record (IM type and ID); extra more fields are to follow. */
	public final void writeHeader(OutputStream out, int extra) throws IOException {
		out.write(2 + extra);
		writeField(out, TAG_TYPE, new byte[] {getByte((byte) 0)});
		writeField(out, TAG_ID, TextUtil.toUtf8Bytes(getString((byte) 0)));
	}

	/** Writes every field that is set. */
	public final void writeTo(OutputStream out) throws IOException {
		Vector groups = getCategories();
		int count = groups == null ? 0 : groups.size();
		for (int i = 0; i < 3; i++) {
			if ((store.stringMask & (1 << i)) != 0) {
				count++;
			}
			if (i < 2 && (store.byteMask & (1 << i)) != 0) {
				count++;
			}
			if (i < 2 && (store.intMask & (1 << i)) != 0) {
				count++;
			}
		}
		out.write(count);
		for (byte i = 0; i < 3; i++) {
			if ((store.stringMask & (1 << i)) != 0) {
				writeField(out, TAG_ID + i, TextUtil.toUtf8Bytes(getString(i)));
			}
		}
		for (byte i = 0; i < 2; i++) {
			if ((store.byteMask & (1 << i)) != 0) {
				writeField(out, TAG_TYPE + i, new byte[] {getByte(i)});
			}
		}
		for (byte i = 0; i < 2; i++) {
			if ((store.intMask & (1 << i)) != 0) {
				writeField(out, TAG_FLAGS + i, intBytes(getInt(i)));
			}
		}
		for (int i = 0; groups != null && i < groups.size(); i++) {
			writeField(out, TAG_GROUP, TextUtil.toUtf8Bytes((String) groups.elementAt(i)));
		}
	}

	/** The avatar (the row icon), or null. */
	public final Image getImage() {
		return icon;
	}

	public final ChatAccount getAccount() {
		return (ChatAccount) getObject(ACCOUNT);
	}

	public final void setAccount(ChatAccount account) {
		setObject(ACCOUNT, account);
	}

	public final ChatConversation getChat() {
		return (ChatConversation) getObject(CHAT);
	}

	public final void setChat(ChatConversation chat) {
		setObject(CHAT, chat);
	}

	/** The names of the groups the contact is in, or null. */
	public final Vector getCategories() {
		return (Vector) getObject(GROUPS);
	}

	private void addCategory(String name) {
		Vector groups = getCategories();
		if (groups == null) {
			setObject(GROUPS, groups = new Vector());
		}
		groups.addElement(name);
	}

	/** The community session or chat room this conversation is with, or null for an IM contact. */
	public final Object getCommunityId() {
		return getObject(TARGET);
	}

	public final void setCommunityId(Object target) {
		setObject(TARGET, target);
	}

	/** A community or chat room conversation. */
	public final boolean hasValue() {
		return getCommunityId() != null;
	}

	/** Online (any presence but 0). */
	public final boolean isEnabled() {
		return getByte((byte) 1) != 0;
	}

	/** Messages can reach the other side now. */
	public final boolean isReachable() {
		return hasValue() || isEnabled();
	}

	public final boolean supportsFeature(int feature) {
		return (getInt((byte) 1) & feature) != 0;
	}

	public void mergeFrom(PropertyHolder other) {
		super.mergeFrom(other);
		if (other instanceof ListEntry) {
			ListEntry entry = (ListEntry) other;
			if (entry.getCategories() != null) {
				setObject(GROUPS, entry.getCategories());
			}
			if (entry.getImage() != null) {
				setImage(entry.getImage());
			}
		}
	}

	/** Same contact: same account (or, without accounts, same IM type) and same ID. */
	public boolean isSameAs(PropertyHolder other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof ListEntry) || other instanceof BuddyGroup) {
			return false;
		}
		ListEntry entry = (ListEntry) other;
		if (hasValue() || entry.hasValue()) {
			return getCommunityId() == entry.getCommunityId();
		}
		ChatAccount account = getAccount();
		ChatAccount otherAccount = entry.getAccount();
		if (account != null && otherAccount != null) {
			if (account != otherAccount) {
				return false;
			}
		} else if (getByte((byte) 0) != entry.getByte((byte) 0)) {
			return false;
		}
		return TextUtil.equalsOptionalCase(getString((byte) 0), entry.getString((byte) 0), true);
	}

	/** Only the rows of the account shown in ChatScreen (all of them for "All Chats" and "Chats"). */
	public boolean matches(AccountSearch search) {
		if (search != null && search.value instanceof ChatAccount && search.value != ChatScreen.allChats
				&& search.value != ChatScreen.chatsRoot && search.value != getAccount()) {
			return false;
		}
		return super.matches(search);
	}

	/** Nickname (unless IDs are chosen) or ID. */
	public String getDisplayName() {
		String nick = getString((byte) 1);
		return ChatScreen.getInstance().showNicknames && !TextUtil.isEmpty(nick) ? nick : getString((byte) 0);
	}

	public String getText(int col) {
		return col == 0 ? getDisplayName() : (col == 1 ? getString((byte) 2) : "");
	}

	/** The avatar, or the presence marker. */
	public Image getIcon() {
		Image image = getImage();
		return image != null ? image : getPresenceIcon();
	}

	/** The presence marker over an avatar. */
	public Image getOverlayIcon() {
		return getImage() != null ? getPresenceIcon() : null;
	}

	private Image getPresenceIcon() {
		switch (getByte((byte) 1)) {
			case 1:
				return ImageCache.get(ChatImages.onlineKey);
			case 2:
			case 3:
				return ImageCache.get(ChatImages.awayKey);
			default:
				return null;
		}
	}

	/** Online contacts first, then by name. */
	public int compareWith(ListItem other) {
		if (!(other instanceof ListEntry) || other instanceof BuddyGroup) {
			return super.compareWith(other);
		}
		ListEntry entry = (ListEntry) other;
		if (isEnabled() != entry.isEnabled()) {
			return isEnabled() ? -1 : 1;
		}
		return TextUtil.compareIgnoreCase(getDisplayName(), entry.getDisplayName());
	}
}
