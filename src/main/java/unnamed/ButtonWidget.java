package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A push button (page widget type 3), placed in a row with the items around it.
 * It runs its Command, or (from a page) goes back (type 1) or follows its url (type 2);
 * ListScreen.handleCommandItem does the work.
 *
 * Page fields: 1 label, 2 u8 type.
 */
public final class ButtonWidget extends Widget implements Actionable {
	public Command command;
	/** 1 = back, 2 = follow the url. */
	public int type;
	private String caption;

	public ButtonWidget(ListScreen screen, Command command, int style) {
		super(screen, style);
		this.command = command;
	}

	public ButtonWidget(ListScreen screen, InputStream in) throws IOException {
		this(screen, (Command) null, 0);
		super.removeStyle(Widget.rtlStyleBit);
		StreamUtil.readEntries(in, this);
	}

	public final String getCommandLabel() {
		return command != null ? command.getLabel() : TextUtil.nullToEmpty(caption);
	}

	public final String getValue() {
		return getCommandLabel();
	}

	public final boolean hasUrl() {
		return true;
	}

	public final void registerUrl() {
		if (screen != null) {
			screen.onItemAction(this);
		}
	}

	private int getButtonWidth(Font font) {
		return font.stringWidth(getCommandLabel()) + 12;
	}

	/** Placed after the previous item on its line, or on the next line when it does not fit. */
	public final void placeAt(Font font, short x, int y, short left, int bottom, short width, int[] out) {
		int w = getButtonWidth(font);
		int h = font.getHeight() + 6;
		if (x > left && x + w > left + width) {
			x = left;
			y = bottom;
		}
		this.startX = x;
		this.startY = y;
		this.width = (short) w;
		out[0] = x + w + 4;
		out[1] = y;
		out[2] = Math.max(bottom, y + h + 2);
		if ((style & 2) != 0) {
			out[0] = left;
			out[1] = out[2];
		}
	}

	public final int getHeight() {
		return getFont().getHeight() + 6;
	}

	public final int getWidth() {
		return width;
	}

	public final void paintContent(Graphics g, int x, int y, int clipHeight, int top, boolean focused) {
		int bx = x + startX;
		int by = y + top;
		int bw = width;
		int bh = getHeight();
		if (focused) {
			GradientCache.drawGradient(g, bx, by, bw, bh, Colors.GRADIENT_START, Colors.GRADIENT_END, false);
		} else {
			GradientCache.drawGradient(g, bx, by, bw, bh, 0xF4F4F4, 0xD8D8D8, false);
		}
		g.setColor(focused ? Colors.focusBorder : Colors.border);
		g.drawRect(bx, by, bw - 1, bh - 1);
		g.setColor(focused ? Colors.focusText : Colors.text);
		g.drawString(getCommandLabel(), bx + 6, by + 3, 0);
	}

	public final Widget newInstance(String name) {
		ButtonWidget copy = new ButtonWidget(screen, command, style);
		copy.type = type;
		copy.caption = caption;
		return copy;
	}

	public final void applyField(byte id, byte[] data) throws IOException {
		switch (id) {
			case 1:
				caption = TextUtil.decodeUtf8(data);
				return;
			case 2:
				type = data[0];
				return;
			default:
				super.applyField(id, data);
		}
	}
}
