package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A community friend and the 1:1 chat with them (service 14, CommunityManager).
 *
 * It is described by a parameter string, TAB separated, keys in any case:
 * ID (the friend's user number), USERNAME, NAME (nickname), TITLE (status text),
 * HIGHLIGHT (1 = highlighted) and ONLINE (1 = online). The mochat:StartChat link and
 * the code 3 message carry it as text; the friend records 9/35 as S-bytes UTF-8.
 *
 * Fields: int 0 ID; string 0 name, 1 user name, 2 title; boolean 0 highlighted,
 * 1 online; object 0 photo, 1 the ChatUi conversation, 2 the browser page of the profile.
 */
public final class ChatSession extends SettingsBase {

	public ChatSession(String params) {
		Hashtable values = new Hashtable();
		TextUtil.parseParamsWith(params, values, "\t", true);
		putInt((byte) 0, TextUtil.parseIntOr((String) values.get("ID"), 10, 0));
		putText((byte) 0, (String) values.get("NAME"));
		putText((byte) 1, (String) values.get("USERNAME"));
		putText((byte) 2, (String) values.get("TITLE"));
		if (values.containsKey("HIGHLIGHT")) {
			putBoolean((byte) 0, "1".equals(values.get("HIGHLIGHT")));
		}
		if (values.containsKey("ONLINE")) {
			putBoolean((byte) 1, "1".equals(values.get("ONLINE")));
		}
	}

	public ChatSession(InputStream in) throws IOException {
		this(TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(in)));
	}

	public byte stringCount() {
		return 3;
	}

	public byte intCount() {
		return 1;
	}

	public byte booleanCount() {
		return 2;
	}

	public byte objectCount() {
		return 3;
	}

	private void putText(byte id, String value) {
		if (value != null) {
			putString(id, value);
		}
	}

	public final int getId() {
		return getInt((byte) 0);
	}

	/** The friend's user name, or the ID number when it is not known. */
	public final String getUserId() {
		return TextUtil.orDefault(getString((byte) 1), String.valueOf(getId()));
	}

	public final String getName() {
		return TextUtil.orDefault(getString((byte) 0), getUserId());
	}

	/** The status text, or null when none is known. */
	public final String getTitle() {
		String title = getString((byte) 2);
		return TextUtil.isEmpty(title) ? null : title;
	}

	public final boolean isHighlighted() {
		return getBoolean((byte) 0);
	}

	public final boolean isOnline() {
		return getBoolean((byte) 1);
	}

	public final Image getPhoto() {
		return (Image) store.getObject((byte) 0);
	}

	/** The conversation in the ChatUi, or null while there is none. */
	public final Object getUiItem() {
		return store.getObject((byte) 1);
	}

	/** Takes the fields the other record has. */
	public final void merge(ChatSession other) {
		store.mergeFrom(other.store);
		if (other.getPhoto() != null) {
			store.setObject((byte) 0, other.getPhoto());
		}
	}

	public final boolean equals(Object other) {
		return other instanceof ChatSession && ((ChatSession) other).getId() == getId();
	}

	public final int hashCode() {
		return getId();
	}
}
