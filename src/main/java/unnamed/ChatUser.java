package unnamed;

/**
 * A member of a chat room: string 0 the user ID, string 1 the nickname. A row of the
 * room's member list (ChatRoomManager).
 */
public final class ChatUser extends PropertyHolder {

	public ChatUser(String id, String nick) {
		super(ChatRoomManager.getInstance());
		setString((byte) 0, id);
		setString((byte) 1, nick);
	}

	public byte stringCount() {
		return 2;
	}

	/** The nickname, or the ID when there is none. */
	public String getName() {
		return TextUtil.orDefault(getString((byte) 1), getString((byte) 0));
	}

	public String getText(int col) {
		return col == 0 ? getName() : (col == 1 ? getString((byte) 0) : "");
	}

	public boolean isSameAs(PropertyHolder other) {
		return other instanceof ChatUser && TextUtil.equalsOptionalCase(getString((byte) 0), other.getString((byte) 0), true);
	}

	public int compareWith(ListItem other) {
		return other instanceof ChatUser ? TextUtil.compareIgnoreCase(getName(), ((ChatUser) other).getName()) : super.compareWith(other);
	}
}
