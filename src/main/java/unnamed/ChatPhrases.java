package unnamed;

import java.util.Vector;

/**
 * The common phrases offered when writing a message: the lines of /chat/phrases.txt,
 * or a few built-in ones. A phrase is picked like a smiley and inserted as text.
 */
public final class ChatPhrases {
	private static final String[] DEFAULT_PHRASES = {"Hello!", "How are you?", "I am busy now, talk to you later.",
			"OK", "Thank you!", "See you!", "Bye!"};
	private static Vector phrases;

	private static synchronized Vector getPhrases() {
		if (phrases == null) {
			phrases = StreamUtil.loadLines("/chat/phrases.txt");
			for (int i = phrases.size() - 1; i >= 0; i--) {
				if (TextUtil.isEmpty((String) phrases.elementAt(i))) {
					phrases.removeElementAt(i);
				}
			}
			if (phrases.isEmpty()) {
				for (int i = 0; i < DEFAULT_PHRASES.length; i++) {
					phrases.addElement(Strings.get(DEFAULT_PHRASES[i]));
				}
			}
		}
		return phrases;
	}

	public static boolean hasPhrases() {
		return !getPhrases().isEmpty();
	}

	/** Lets the user pick a phrase; the callback gets it as a Smiley whose code is the text. */
	public static void showPicker(ResultCallback callback) {
		Vector list = getPhrases();
		Vector items = new Vector();
		for (int i = 0; i < list.size(); i++) {
			items.addElement(new Smiley((String) list.elementAt(i), null, 0, 0, 0, 0));
		}
		new SearchableList(callback, Strings.get("Common phrases"), items, false, false).showOnDisplay();
	}
}
