package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A labelled text input field (page widget type 6). The label is drawn before the
 * box (inline) or above it; activating the field opens an EditorTextBox with its
 * text, and OK there hands the new text back through setValue.
 *
 * Page fields: 1 form name, 2 label, 3 text, 4 u16 max size, 5 i32 constraints,
 * 6 u8 visible lines, 7 text shown while empty.
 */
public final class LinkWidget extends Widget implements Actionable, ValueSink {
	private String caption;
	private String text;
	private String textOnEmpty;
	private int maxSize;
	private int constraints;
	private boolean inline;
	private int labelWidth;
	private int lines = 1;

	public LinkWidget(ListScreen screen, String label, String hint, String text, int maxSize, int constraints, boolean inline, int labelWidth) {
		this(screen, label, hint, text, 1, maxSize, constraints, inline, labelWidth);
	}

	public LinkWidget(ListScreen screen, String label, String hint, String text, int lines, int maxSize, int constraints, boolean inline, int labelWidth) {
		super(screen, 3);
		this.caption = label;
		setHint(hint);
		this.text = text;
		this.lines = Math.max(1, lines);
		this.maxSize = maxSize;
		this.constraints = constraints;
		this.inline = inline;
		this.labelWidth = labelWidth;
	}

	public LinkWidget(ListScreen screen, InputStream in) throws IOException {
		this(screen, null, null, null, 1, 0, 0, false, -1);
		super.removeStyle(Widget.rtlStyleBit);
		StreamUtil.readEntries(in, this);
	}

	public final String getText() {
		return TextUtil.nullToEmpty(text);
	}

	public final void setText(String text) {
		this.text = text;
		if (screen != null) {
			screen.markDirty();
		}
		BaseScreen.repaintDisplay();
	}

	public final String getValue() {
		return getText();
	}

	public final boolean hasUrl() {
		return true;
	}

	/** Opens the text editor with the field's text. */
	public final void registerUrl() {
		String title = TextUtil.isEmpty(caption) ? getHint() : caption;
		int size = maxSize > 0 ? maxSize : 1000;
		String current = getText();
		if (current.length() > size) {
			current = current.substring(0, size);
		}
		EditorTextBox editor;
		try {
			editor = new EditorTextBox(TextUtil.nullToEmpty(title), current, size, constraints);
		} catch (IllegalArgumentException e) {
			// the text does not fit the constraints (e.g. letters in a phone number field)
			editor = new EditorTextBox(TextUtil.nullToEmpty(title), "", size, constraints);
		}
		editor.setCallback(this);
	}

	/** The text handed back by the editor. */
	public final void setValue(String value, Object data) {
		setText(value);
		if (screen != null) {
			screen.fireItemChange(this);
		}
	}

	private boolean hasCaption() {
		return !TextUtil.isEmpty(caption);
	}

	private int getBoxHeight(Font font) {
		return lines * font.getHeight() + 4;
	}

	public final int getHeight() {
		Font font = getFont();
		int h = getBoxHeight(font);
		if (hasCaption() && !inline) {
			h += font.getHeight();
		}
		return h + 4;
	}

	public final int getWidth() {
		return width;
	}

	public final void paintContent(Graphics g, int x, int y, int clipHeight, int top, boolean focused) {
		Font font = g.getFont();
		int left = x + startX + 2;
		int boxY = y + top + 2;
		int boxWidth = width - 4;
		if (hasCaption()) {
			g.setColor(Colors.text);
			g.drawString(caption, left, boxY + 2, 0);
			if (inline) {
				int w = labelWidth >= 0 ? labelWidth : font.stringWidth(caption);
				left += w + 4;
				boxWidth -= w + 4;
			} else {
				boxY += font.getHeight();
			}
		}
		int boxHeight = getBoxHeight(font);
		g.setColor(focused ? Colors.focusFill : 0xFFFFFF);
		g.fillRect(left, boxY, boxWidth, boxHeight);
		g.setColor(focused ? Colors.focusBorder : Colors.border);
		g.drawRect(left, boxY, boxWidth, boxHeight);

		String shown = getText();
		int color = focused ? Colors.focusText : Colors.text;
		if (shown.length() == 0) {
			shown = TextUtil.nullToEmpty(textOnEmpty);
			color = 0x808080;
		} else if ((constraints & TextField.PASSWORD) != 0) {
			shown = TextUtil.repeatChar('*', shown.length());
		}
		g.setColor(color);
		int textX = left + 2;
		int lineY = boxY + 2;
		int start = 0;
		for (int i = 0; i < lines && start < shown.length(); i++) {
			int end = shown.indexOf('\n', start);
			if (end < 0) {
				end = shown.length();
			}
			if (i == lines - 1) {
				TextUtil.drawTruncated(shown, start, end, boxWidth - 4, g, textX, lineY, 0);
				break;
			}
			int wrap = TextUtil.findWrapIndex(shown, start, end, font, boxWidth - 4);
			if (wrap <= start) {
				wrap = end;
			}
			g.drawSubstring(shown, start, wrap - start, textX, lineY, 0);
			start = (wrap < shown.length() && shown.charAt(wrap) == '\n') ? wrap + 1 : wrap;
			lineY += font.getHeight();
		}
	}

	public final String getStringProperty(String key) {
		if (TextUtil.equalsOptionalCase("text", key, true)) {
			return getText();
		}
		return super.getStringProperty(key);
	}

	public final void setStringProperty(String key, String value) {
		if (TextUtil.equalsOptionalCase("text", key, true)) {
			setText(value);
			return;
		}
		if (TextUtil.equalsOptionalCase("textOnEmpty", key, true)) {
			textOnEmpty = value;
			BaseScreen.repaintDisplay();
			return;
		}
		super.setStringProperty(key, value);
	}

	public final Widget newInstance(String name) {
		LinkWidget copy = new LinkWidget(screen, caption, null, text, lines, maxSize, constraints, inline, labelWidth);
		copy.textOnEmpty = textOnEmpty;
		return copy;
	}

	public final void applyField(byte type, byte[] data) throws IOException {
		switch (type) {
			case 1:
				setLabel(TextUtil.decodeUtf8(data));
				return;
			case 2:
				caption = TextUtil.decodeUtf8(data);
				return;
			case 3:
				text = TextUtil.decodeUtf8(data);
				return;
			case 4:
				maxSize = StreamUtil.readShortFromBytes(data);
				return;
			case 5:
				constraints = StreamUtil.readIntFromBytes(data);
				return;
			case 6:
				lines = Math.max(1, data[0]);
				return;
			case 7:
				textOnEmpty = TextUtil.decodeUtf8(data);
				return;
			default:
				super.applyField(type, data);
		}
	}
}
