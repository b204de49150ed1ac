package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The generic list row of ItemListScreen and SearchableList (page widget type 101):
 * an icon with an optional overlay icon, up to three lines of column text, a right
 * hand text and a check box shown in marking mode or in a multi select picker.
 * Subclasses supply their column text by overriding getText(int).
 *
 * Page fields: 1 form name, 2/3/4 column texts, 5 u8 max lines, 6 icon bytes,
 * 7 overlay icon bytes, 8 u8 check box (0 unchecked, 1 checked), 9 value, 10 right hand text.
 */
public class TableWidget extends Widget implements Actionable {
	public Image icon;
	public Image overlayIcon;
	/** Right hand text, e.g. the time of an alert. */
	public String timeText;
	/** Set by a multi select picker: activating the row ticks it. */
	public boolean multiSelect;
	/** Marking mode of ItemListScreen: the row shows a check box. */
	public boolean checkable;
	private boolean checked;
	private String[] texts = new String[3];
	private int maxLines = 2;
	private int bgColor = -1;
	private String value;
	private int rowHeight;

	private boolean cropped;
	private int cropX, cropY, cropWidth, cropHeight;

	public TableWidget(ListScreen screen) {
		super(screen, 3);
	}

	public TableWidget(ListScreen screen, String c0, String c1, String c2, int maxLines, Image icon, Image overlay) {
		this(screen);
		texts[0] = c0;
		texts[1] = c1;
		texts[2] = c2;
		this.maxLines = maxLines;
		this.icon = icon;
		this.overlayIcon = overlay;
	}

	public TableWidget(ListScreen screen, InputStream in) throws IOException {
		this(screen);
		super.removeStyle(Widget.rtlStyleBit);
		StreamUtil.readEntries(in, this);
	}

	/** The text of a column: 0 is the first line, 1 the second... */
	public String getText(int col) {
		return (col >= 0 && col < texts.length) ? TextUtil.nullToEmpty(texts[col]) : "";
	}

	/** The number of text lines of the row. */
	public int getValueCount() {
		return Math.max(1, Math.min(maxLines, texts.length));
	}

	/** The text shown on the first line: column 0, or the label when that is empty. */
	public String getDisplayName() {
		String s = getText(0);
		return TextUtil.isEmpty(s) ? getLabel() : s;
	}

	public Image getIcon() {
		return icon;
	}

	public Image getOverlayIcon() {
		return overlayIcon;
	}

	public final void setImage(Image image) {
		this.icon = image;
	}

	public final void setBackground(int color) {
		this.bgColor = color;
	}

	/** Shows only the given part of the icon (one sprite of a sheet). */
	public final void setLayout(boolean crop, int x, int y, int width, int height) {
		this.cropped = crop;
		this.cropX = x;
		this.cropY = y;
		this.cropWidth = width;
		this.cropHeight = height;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
	}

	public final boolean isChecked() {
		return checked;
	}

	/** Marked for a bulk action: the check box is shown and ticked. */
	public final boolean isMarked() {
		return checkable && checked;
	}

	private boolean showsCheckBox() {
		return checkable || multiSelect;
	}

	private int getIconWidth() {
		Image image = getIcon();
		if (image == null) {
			return 0;
		}
		return cropped ? cropWidth : image.getWidth();
	}

	private int getIconHeight() {
		Image image = getIcon();
		if (image == null) {
			return 0;
		}
		return cropped ? cropHeight : image.getHeight();
	}

	/** The number of lines to show: up to the last non-empty column. */
	private int getShownLines() {
		int lines = 1;
		int count = getValueCount();
		for (int i = 1; i < count; i++) {
			if (!TextUtil.isEmpty(getText(i))) {
				lines = i + 1;
			}
		}
		return lines;
	}

	public void placeAt(Font font, short x, int y, short left, int bottom, short width, int[] out) {
		this.startX = x;
		this.startY = y;
		this.width = width;
		int textHeight = getShownLines() * font.getHeight();
		rowHeight = Math.max(textHeight, getIconHeight()) + 4;
		out[0] = left;
		out[1] = out[2] = this.startY + rowHeight;
	}

	public int getHeight() {
		return rowHeight;
	}

	public int getWidth() {
		return width;
	}

	public boolean hasUrl() {
		return true;
	}

	/** Ticks the row in marking mode or in a multi select picker, otherwise opens it. */
	public void registerUrl() {
		if (showsCheckBox()) {
			checked = !checked;
			if (screen != null) {
				screen.markDirty();
			}
			BaseScreen.repaintDisplay();
			return;
		}
		if (screen != null) {
			screen.onItemAction(this);
		}
	}

	public void paintContent(Graphics g, int x, int y, int clipHeight, int top, boolean focused) {
		int left = x + startX;
		int rowTop = y + top;
		int width = this.width;
		if (focused) {
			GradientCache.drawGradient(g, left, rowTop, width - 1, rowHeight, Colors.GRADIENT_START, Colors.GRADIENT_END, false);
		} else if (bgColor >= 0) {
			g.setColor(bgColor);
			g.fillRect(left, rowTop, width, rowHeight);
		}
		g.setColor(Colors.BORDER);
		g.drawLine(left, rowTop + rowHeight - 1, left + width - 1, rowTop + rowHeight - 1);

		int textX = left + 2;
		if (showsCheckBox()) {
			int size = getCheckBoxSize(g.getFont());
			paintCheckBox(g, textX, rowTop + (rowHeight - size) / 2, size, checked);
			textX += size + 4;
		}
		Image image = getIcon();
		if (image != null) {
			int iconY = rowTop + (rowHeight - getIconHeight()) / 2;
			if (cropped) {
				g.drawRegion(image, cropX, cropY, cropWidth, cropHeight, 0, textX, iconY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(image, textX, iconY, 0);
			}
			Image overlay = getOverlayIcon();
			if (overlay != null) {
				g.drawImage(overlay, textX + getIconWidth() - overlay.getWidth(), iconY + getIconHeight() - overlay.getHeight(), 0);
			}
			textX += getIconWidth() + 4;
		}

		Font font = g.getFont();
		int right = left + width - 2;
		if (!TextUtil.isEmpty(timeText)) {
			int w = font.stringWidth(timeText);
			right -= w;
			g.setColor(focused ? Colors.RIGHT_SIDE_FOCUS : 0x8FBAE4);
			g.drawString(timeText, right, rowTop + 2, 0);
			right -= 4;
		}
		int lines = getShownLines();
		int lineY = rowTop + (rowHeight - lines * font.getHeight()) / 2;
		for (int i = 0; i < lines; i++) {
			String s = (i == 0) ? getDisplayName() : getText(i);
			if (i == 0) {
				g.setColor(focused ? Colors.TITLE_FOCUS : Colors.TITLE);
			} else {
				g.setColor(focused ? Colors.SECOND_LINE_FOCUS : 0x808080);
			}
			TextUtil.drawTruncated(s, 0, s.length(), right - textX, g, textX, lineY, 0);
			lineY += font.getHeight();
		}
	}

	/** The side of a check box drawn for the given font. */
	public static int getCheckBoxSize(Font font) {
		return Math.max(8, font.getHeight() - 4);
	}

	/** Draws a check box, with a tick when checked. */
	public static void paintCheckBox(Graphics g, int x, int y, int size, boolean checked) {
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, size, size);
		g.setColor(Colors.border);
		g.drawRect(x, y, size, size);
		if (checked) {
			g.setColor(Colors.text);
			int x1 = x + 2, y1 = y + size / 2, x2 = x + size / 2 - 1, y2 = y + size - 2, x3 = x + size - 2, y3 = y + 2;
			g.drawLine(x1, y1, x2, y2);
			g.drawLine(x2, y2, x3, y3);
			g.drawLine(x1, y1 + 1, x2, y2 + 1);
			g.drawLine(x2, y2 + 1, x3, y3 + 1);
		}
	}

	public String getValue() {
		return checked ? TextUtil.orDefault(value, "on") : "";
	}

	public void write(OutputStream out) throws IOException {
		if (checked) {
			super.write(out);
		}
	}

	public Widget newInstance(String name) {
		TableWidget row = new TableWidget(screen, texts[0], texts[1], texts[2], maxLines, icon, overlayIcon);
		row.timeText = timeText;
		row.checkable = checkable;
		row.checked = checked;
		row.bgColor = bgColor;
		row.value = value;
		row.setLayout(cropped, cropX, cropY, cropWidth, cropHeight);
		return row;
	}

	public void applyField(byte type, byte[] data) throws IOException {
		switch (type) {
			case 1:
				setLabel(TextUtil.decodeUtf8(data));
				return;
			case 2:
			case 3:
			case 4:
				texts[type - 2] = TextUtil.decodeUtf8(data);
				return;
			case 5:
				maxLines = data[0];
				return;
			case 6:
				icon = ImageLoader.createImage(data, 0, data.length);
				return;
			case 7:
				overlayIcon = ImageLoader.createImage(data, 0, data.length);
				return;
			case 8:
				checkable = true;
				checked = data[0] != 0;
				return;
			case 9:
				value = TextUtil.decodeUtf8(data);
				return;
			case 10:
				timeText = TextUtil.decodeUtf8(data);
				return;
			default:
				super.applyField(type, data);
		}
	}
}
