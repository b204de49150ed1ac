/*
 * Turns chat text into a list of text items and smiley images, and offers a picker of every
 * smiley. Each code's index picks a 20 by 20 cell in one shared image sheet, at x = index * 20.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Smiley extends TableWidget {
	public static final String[] SMILEY_CODES = {
		":)", ":D", ":(",	// 0, 1, 2
		":S", ":P", ";)",	// 3, 4, 5
		":-O", "(H)", ":'(",	// 6, 7, 8
		":@", ":|", "(L)",	// 9, 10, 11
		"(U)", "(K)", "(F)",	// 12, 13, 14
		"+o(", "|-)", "(?)",	// 15, 16, 17
		"\\please", "\\emm", "\\frozen",	// 18, 19, 20
		"\u2640", "\u2642" // 21 (female), 22 (male)
	};
	public static final int[] SMILEY_OFFSETS = new int[SMILEY_CODES.length];

	static {
		for (int i = 0; i < SMILEY_CODES.length; i++) {
			SMILEY_OFFSETS[i] = i * 20;
		}
	}

	/**
	 * Codes are tried in array order without regard to case, and the first that matches at pos
	 * wins; returns -1 when none match.
	 */
	public static int findSmileyAt(String text, int pos) {
		for (int i = 0; i < SMILEY_CODES.length; i++) {
			if (text.regionMatches(true, pos, SMILEY_CODES[i], 0, SMILEY_CODES[i].length())) {
				return i;
			}
		}

		return -1;
	}

	public static void appendSmileyItems(ListScreen owner, Vector items, String s, int offset, int length,
		int flags, int id, int style, String url, boolean simpleText, Object urlData) {
		s = TextUtil.nullToEmpty(s);
		int pos;
		// Treats length as an end index in s rather than a count; a negative value means the end
		// of the string.
		offset = offset < 0 ? 0 : offset;
		pos = offset;
		length = length < 0 ? s.length() : length;

		for (int i = pos; i < length && i < s.length(); i++) {
			char c = s.charAt(i);

			// Every code begins with one of these characters, so other characters skip the code
			// lookup.
			if (":;(+|\\\u2640\u2642".indexOf(c) >= 0) {
				int smiley = findSmileyAt(s, i);

				if (smiley >= 0) {
					if (i > pos) {
						items.addElement(new TextItem(owner, s,
							pos, i, flags, id,
							style, url, simpleText).setUserData(urlData));
						// Bit 0 of flags is cleared after the first item, so only the leading item
						// keeps it.
						flags &= ~1;
					}

					// For "hi :) x", "hi " becomes a text item, ":)" is cell 0 at x = 0, i moves
					// to 4 and pos to 5, and " x" follows after the loop.
					items.addElement(new SnapshotItem(owner, SMILEY_CODES[smiley],
						ImageCache.get(ImageCache.SMILEY_SHEET_ID),
						flags, null, true, smiley * 20, 0,
						20, 20)
							.setUrl(url).setUserData(urlData));
					flags &= ~1;
					// Skip past the matched code.
					i += SMILEY_CODES[smiley].length() - 1;
					pos = i + 1;
				}
			}
		}

		if (pos < length) {
			// When no smiley was found in the whole string, -1 is passed for both bounds instead
			// of 0 and the full length.
			if (pos == 0 && length == s.length()) {
				length = -1;
				pos = -1;
			}

			items.addElement(new TextItem(owner, s, pos, length,
				flags, id, -1, url, simpleText).setUserData(urlData));
		}
	}

	public static void showSmileyPicker(ResultCallback callback) {
		Vector items = new Vector();

		for (int i = 0; i < SMILEY_CODES.length; i++) {
			items.addElement(new Smiley(SMILEY_CODES[i], ImageCache.get(ImageCache.SMILEY_SHEET_ID),
				i * 20, 0, 20,
				20));
		}

		SearchableList form =
			new SearchableList(callback, Strings.get("Select a smiley"), items, false, false);
		form.showOnDisplay();
	}

	public String code;
	public Image icon;

	/**
	 * x, y, width and height give the layout passed to the base widget, which the picker fills
	 * with the smiley's cell in the sheet.
	 */
	public Smiley(String code, Image icon, int x, int y, int width, int height) {
		super(null);
		this.code = code;
		this.icon = icon;
		super.setLayout(true, x, y, width, height);
	}

	public final Image getIcon() {
		return icon;
	}

	public final String getText(int id) {
		return id == 0 ? code : "";
	}

	public final byte getType() {
		return 1;
	}
}
