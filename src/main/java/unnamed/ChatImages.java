package unnamed;

public final class ChatImages extends ImageCache {
	public static Object chatRoomKey = new Object();
	public static Object onlineKey = onlineIcon;
	public static Object awayKey = awayMarker;
	public static Object indicatorKey = new Object();

	static {
		registerImage(chatRoomKey, "/chat/chatroom.png");
		registerImage(indicatorKey, "/chat/_ind.png");
	}

	/** Makes sure the chat images above are registered (running this class's static block). */
	public static void load() {
		get(indicatorKey);
	}
}
