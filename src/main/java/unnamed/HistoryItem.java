package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A visited page in the History list: a WebBookmark kept in its own record stores.
 */
public final class HistoryItem extends WebBookmark {

	public static String storeName() {
		return "WebHistory";
	}

	public HistoryItem(int id) {
		super(id);
	}

	public HistoryItem(String url, String title, byte[] iconData, Image icon, long time, boolean flagged) {
		super(url, title, iconData, icon, time, flagged);
	}
}
