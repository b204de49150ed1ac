package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A check box with a label (page widget type 4). Activating it toggles the check;
 * in a form it is sent only while checked.
 *
 * Page fields: 1 form name, 2 label, 3 u8 checked, 4 value sent when checked.
 */
public final class ListWidget extends Widget implements Actionable {
	public boolean checked;
	private String caption;
	private String value;

	public ListWidget(ListScreen screen, String label, boolean checked) {
		super(screen, 3);
		this.caption = label;
		this.checked = checked;
	}

	public ListWidget(ListScreen screen, InputStream in) throws IOException {
		this(screen, null, false);
		super.removeStyle(Widget.rtlStyleBit);
		StreamUtil.readEntries(in, this);
	}

	public final boolean hasUrl() {
		return true;
	}

	/** Toggles the check. */
	public final void registerUrl() {
		checked = !checked;
		if (screen != null) {
			screen.markDirty();
			screen.fireItemChange(this);
		}
		BaseScreen.repaintDisplay();
	}

	public final String getValue() {
		return checked ? TextUtil.orDefault(value, "on") : "";
	}

	public final void write(OutputStream out) throws IOException {
		if (checked) {
			super.write(out);
		}
	}

	public final int getHeight() {
		return getFont().getHeight() + 4;
	}

	public final int getWidth() {
		return width;
	}

	public final void paintContent(Graphics g, int x, int y, int clipHeight, int top, boolean focused) {
		Font font = g.getFont();
		int left = x + startX + 2;
		int rowTop = y + top;
		int rowHeight = getHeight();
		if (focused) {
			GradientCache.drawGradient(g, x + startX, rowTop, width - 1, rowHeight, Colors.GRADIENT_START, Colors.GRADIENT_END, false);
		}
		int size = TableWidget.getCheckBoxSize(font);
		TableWidget.paintCheckBox(g, left, rowTop + (rowHeight - size) / 2, size, checked);
		left += size + 4;
		if (!TextUtil.isEmpty(caption)) {
			g.setColor(focused ? Colors.focusText : Colors.text);
			TextUtil.drawTruncated(caption, 0, caption.length(), x + startX + width - left, g, left, rowTop + (rowHeight - font.getHeight()) / 2, 0);
		}
	}

	public final int getIntProperty(String key) {
		if (TextUtil.equalsOptionalCase("isChecked", key, true)) {
			return checked ? 1 : 0;
		}
		return super.getIntProperty(key);
	}

	public final void setIntProperty(String key, int v) {
		if (TextUtil.equalsOptionalCase("isChecked", key, true)) {
			checked = v == 1;
			BaseScreen.repaintDisplay();
			return;
		}
		super.setIntProperty(key, v);
	}

	public final Widget newInstance(String name) {
		ListWidget copy = new ListWidget(screen, caption, checked);
		copy.value = value;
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
				checked = data[0] != 0;
				return;
			case 4:
				value = TextUtil.decodeUtf8(data);
				return;
			default:
				super.applyField(type, data);
		}
	}
}
