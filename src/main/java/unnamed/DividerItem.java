/*
 * Draws a horizontal rule in a list screen, and its kind decides where the line sits or whether
 * anything is drawn. placeAt records the position and reports the point just below the divider.
 * paintContent then draws using the stored startX and width. The stream constructor starts from
 * kind 0 and lets applyField overwrite kind, color and lineOffset, passing other field types on to
 * Widget.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DividerItem
extends Widget
implements Actionable,
Countable {
    private int kind;
    private int color = -1;
    private int lineOffset;

    public DividerItem(ListScreen parent, int kind) {
        super(parent, 3);
        this.kind = kind;
    }

    public final void placeAt(Font font, short startX, int startY, short left, int bottomY, short width, int[] output) {
        this.startX = startX;
        this.startY = startY;
        output[0] = left;
        // Both output[1] and output[2] get the divider's bottom, so the next widget starts a new
        // row at the left margin.
        output[2] = output[1] = this.startY + this.getHeight();
    }

    public final int getHeight() {
        // Kinds 3 and 5 are one pixel tall. Every other kind is five pixels tall.
        if (this.kind != 3 && this.kind != 5) {
            return 5;
        }
        return 1;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getCount() {
        return this.lineOffset;
    }

    public final void paintContent(Graphics g, int startX, int startY, int clipHeight, int offsetY, boolean focused) {
        // Kinds 4 and 5 only take up space: kind 4 leaves a five-pixel gap and kind 5 a one-pixel
        // gap.
        if (this.kind == 4 || this.kind == 5) {
            return;
        }
        // A negative color means unset and falls back to the default grey.
        g.setColor(this.color < 0 ? 13421772 : this.color);
        // Kind 0 draws the line at half the visible height, kind 1 at the top, and any other kind
        // at the full visible height.
        int lineY = startY + offsetY + (this.kind == 0 ? this.getVisibleHeight() / 2 : (this.kind == 1 ? 0 : this.getVisibleHeight()));
        int lineX = startX + this.startX;
        g.drawLine(lineX, lineY, lineX + this.width, lineY);
    }

    public final Widget newInstance(String newText) {
        DividerItem dividerItem = new DividerItem(this.screen, this.kind);
        dividerItem.color = this.color;
        dividerItem.lineOffset = this.lineOffset;
        return dividerItem;
    }

    public DividerItem(ListScreen parent, InputStream input) throws IOException {
        this(parent, 0);
        super.removeStyle(rtlStyleBit);
        StreamUtil.readEntries(input, this);
    }

    public final void applyField(byte type, byte[] data) throws IOException {
        switch (type) {
            case 1: {
                this.kind = StreamUtil.readIntFromBytes(data);
                return;
            }
            case 3: {
                this.color = StreamUtil.readIntFromBytes(data);
                return;
            }
            case 2: {
                this.lineOffset = StreamUtil.readIntFromBytes(data);
                return;
            }
        }
        super.applyField(type, data);
    }
}
