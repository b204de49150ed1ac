package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * A box marker (page widget type 110). A begin marker opens a column at its position:
 * ListScreen lays out the items after it within getInnerWidth(), and a following begin
 * marker starts the next column to its right. An end marker closes the box and layout
 * goes on below the lowest item of it (maxBottom).
 *
 * Page fields: 1 u8 kind (1 begin, 2 end); the width of the box is the common wrap
 * width (field 88), all of the available width without it.
 */
public final class CanvasWidget extends Widget implements Actionable {
	/** The lowest bottom of the items in the box, kept up to date by ListScreen. */
	public int maxBottom;
	private int kind = 1;

	public CanvasWidget(ListScreen screen, InputStream in) throws IOException {
		super(screen, 0);
		super.removeStyle(Widget.rtlStyleBit);
		StreamUtil.readEntries(in, this);
	}

	private CanvasWidget(ListScreen screen) {
		super(screen, 0);
	}

	public final boolean isEnd() {
		return kind == 2;
	}

	/** The width given to the items in the box. */
	public final int getInnerWidth() {
		return width;
	}

	public final void placeAt(Font font, short x, int y, short left, int bottom, short width, int[] out) {
		this.startX = x;
		this.startY = y;
		this.maxBottom = y;
		out[0] = x;
		out[1] = y;
		out[2] = y;
	}

	public final int getWidth() {
		return getInnerWidth();
	}

	public final Widget newInstance(String name) {
		CanvasWidget copy = new CanvasWidget(screen);
		copy.kind = kind;
		return copy;
	}

	public final void applyField(byte type, byte[] data) throws IOException {
		switch (type) {
			case 1:
				kind = data[0];
				return;
			default:
				super.applyField(type, data);
		}
	}
}
