/*
 * Shows text, or a start/end slice of it, as wrapped lines in a list screen, and can act as a
 * link. layoutText wraps the text into TextRange lines through sharedPool and caches them until
 * the text or starting x changes. It sets each line's x from the alignment style bits and reports
 * through positions where the next widget goes. paintContent draws only the visible cached lines,
 * and lineCount holds the pixel height, not a count. Stream fields arrive through applyField,
 * after which the stream constructor resolves the link target used to color visited links.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem
extends Widget
implements Actionable {
    public String text;
    public int textColor = -1;
    public int focusColor = -1;
    public int backgroundColor = -1;
    public Vector lines;
    public int lineCount;
    private int startIndex;
    private int endIndex;
    private String confirmText;
    public boolean highlighted = false;
    private boolean rightAligned = false;
    private String linkTarget;
    /**
     * Extra vertical pixels added to each line's font height, read once from the MoTextMarginY
     * property with "0" as its default string.
     */
    private static final int textMarginY = TextUtil.parseIntOr(MORANGE.instance.getPropertyOrDefault("MoTextMarginY", "0"), 10, 0);
    /**
     * Set when wrapping produced a leading empty range, meaning the text begins on a fresh row at
     * the left margin instead of after the previous widget.
     */
    private boolean firstLineBreak = false;

    /**
     * Every other constructor ends here, and -1 for a color means the theme default is used.
     */
    private TextItem(ListScreen parent, String text, int startIndex, int endIndex, int style, int textColor, int focusColor, int bgColor, String url, boolean focusable) {
        super(parent, style, focusable);
        this.setTextRange(text, startIndex, endIndex);
        this.textColor = textColor;
        this.focusColor = focusColor;
        this.backgroundColor = bgColor;
        this.setUrl(url);
    }

    public TextItem(ListScreen parent, String text, int startIndex, int endIndex, int style, int textColor, int backgroundColor, String url, boolean focusable) {
        this(parent, text, startIndex, endIndex, style, textColor, -1, backgroundColor, url, focusable);
    }

    public TextItem(ListScreen parent, String text, int startIndex, int endIndex, int style, int textColor, int backgroundColor, String url) {
        this(parent, text, startIndex, endIndex, style, textColor, backgroundColor, url, true);
    }

    public TextItem(ListScreen parent, String text, int style, int textColor, int backgroundColor, String url) {
        // Start and end indexes of -1 select the whole text.
        this(parent, text, -1, -1, style, textColor, backgroundColor, url);
    }

    public TextItem(ListScreen parent, String text, int style, int textColor, int backgroundColor) {
        this(parent, text, style, textColor, backgroundColor, null);
    }

    public TextItem(ListScreen parent, String text, int style) {
        this(parent, text, style, -1, -1);
    }

    public TextItem(ListScreen parent, String text) {
        this(parent, text, -1, -1);
    }

    public TextItem(ListScreen parent, String text, int startIndex, int endIndex) {
        this(parent, text, startIndex, endIndex, 3, -1, -1, null);
    }

    public final TextItem setRightAligned(boolean rightAligned) {
        this.rightAligned = rightAligned;
        return this;
    }

    public final int getLineCount() {
        if (this.lines == null) {
            return 0;
        }
        return this.lines.size();
    }

    private TextItem setConfirmText(String text) {
        this.confirmText = text;
        return this;
    }

    public final void setText(String text) {
        this.setTextRange(text, -1, -1);
    }

    /**
     * Setting lines to null forces the next layoutText to re-wrap, and lineCount 0 makes the
     * height zero until then. The method is synchronized like layoutText, so text is not swapped
     * during a layout.
     */
    private synchronized void setTextRange(String text, int startIndex, int endIndex) {
        this.text = TextUtil.nullToEmpty(text);
        this.lines = null;
        this.lineCount = 0;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public final void onSizeChanged() {
        this.lines = null;
    }

    public final int getWidth() {
        Vector vector;
        // offsetY of a line holds its pixel width, as the alignment code uses it, so this returns
        // the first line's width, or 0 before layout.
        if (this.lines != null && !(vector = this.lines).isEmpty()) {
            return ((TextRange)vector.firstElement()).offsetY;
        }
        return 0;
    }

    public final void placeAt(Font font, short x, int y, short left, int bottomY, short width, int[] positions) {
        this.layoutText(font, x, y, left, bottomY, width, positions, -1, -1);
    }

    public final synchronized void layoutText(Font font, short x, int y, short left, int bottomY, short width, int[] positions, int firstLineWidth, int lineMode) {
        // Cached lines were wrapped for the old starting x. They are dropped if x moved, or if the
        // text began on a fresh row and the left margin moved.
        if (x != this.startX || this.firstLineBreak && left != this.startX) {
            this.onSizeChanged();
        }
        this.width = width;
        this.left = left;
        int lineHeight = font.getHeight() + textMarginY;
        this.laidOut = false;
        this.startX = x;
        positions[0] = x;
        this.startY = y;
        positions[1] = y;
        positions[2] = bottomY;
        // If the row bottom lies more than two lines below y, or x is already past the width, the
        // text starts at bottomY on the left margin instead.
        if (bottomY > this.startY + lineHeight * 2 || this.startX >= width) {
            this.startY = bottomY;
            this.startX = left;
        }
        boolean absolute = this.absoluteX != -32768;
        int lineWidth = width - 0;
        if (this.lines == null) {
            this.lineCount = 0;
            this.lines = new Vector();
            // The first line gets only the width left after startX unless firstLineWidth is given,
            // e.g. width 200 with startX 50 gives 150 then 200 for later lines. rightAligned
            // forces line mode 1.
            sharedPool.wrapText(this.text, this.lines, font, firstLineWidth < 0 ? lineWidth - this.startX : firstLineWidth, lineWidth, this.rightAligned ? 1 : lineMode, this.startIndex, this.endIndex);
            if (!this.lines.isEmpty() && this.lines.firstElement() == TextRange.EMPTY) {
                this.firstLineBreak = true;
                this.lines.removeElementAt(0);
                this.startX = left;
            } else {
                this.firstLineBreak = false;
            }
            if (!absolute) {
                // Align each line according to the style flags
                for (int i = 0; i < this.lines.size(); ++i) {
                    TextRange textRange = (TextRange)this.lines.elementAt(i);
                    int lineX = i == 0 ? this.startX : this.left;
                    if ((this.style & 8) != 0) {
                        // Style bit 8 right-aligns. For lines after the first, x = left + width -
                        // lineWidth, so left 0, width 200 and a 60-pixel line give x 140.
                        lineX = (i == 0 ? left : 0) + this.left + this.width - textRange.offsetY - (i == 0 ? this.startX : 0);
                    } else if ((this.style & 4) != 0) {
                        // Style bit 4 centers the line, so a 60-pixel line in width 200 with left
                        // 0 starts at 70.
                        lineX = this.left + (this.width - textRange.offsetY) / 2;
                    }
                    textRange.offsetX = (short)lineX;
                }
            }
            // Pixel height is the line count times lineHeight, plus any gap between startY and the
            // row bottom beyond one line. For example, 3 lines of 12 with bottomY - startY = 20
            // give 36 + 8 = 44.
            this.lineCount = lineHeight * this.lines.size() + Math.max(0, bottomY - this.startY - lineHeight);
        }
        // An absolute x overrides alignment on every layout, including for cached lines.
        if (this.lines != null && absolute) {
            for (int i = 0; i < this.lines.size(); ++i) {
                ((TextRange)this.lines.elementAt(i)).offsetX = this.absoluteX;
            }
        }
        if (this.firstLineBreak) {
            this.startY = bottomY;
            this.startX = left;
        }
        int count = this.getLineCount();
        // The reported bottom is the lower of the incoming row bottom and this text's own bottom.
        positions[2] = Math.max(bottomY, this.startY + this.lineCount);
        short lastWidth = 0;
        if (this.lines != null && !this.lines.isEmpty()) {
            lastWidth = ((TextRange)this.lines.lastElement()).offsetY;
        }
        // Style bit 2 ends the row, so the next widget starts below at the left margin. Otherwise
        // it continues after the last line, at that line's top and right end.
        if ((this.style & 2) != 0) {
            positions[1] = positions[2];
            positions[0] = left;
        } else if (count > 0) {
            // Continuing the example, count 3, lineHeight 12 and lineCount 44 give startY + 8 + 24
            // = startY + 32 for the last line's top.
            positions[1] = this.startY + (count > 1 ? this.lineCount - lineHeight * count : 0) + lineHeight * (count - 1);
            positions[0] = (short)((count == 1 ? this.startX : left) + lastWidth);
        }
        if (!this.lines.isEmpty()) {
            // startX is left as the first line's aligned x.
            this.startX = ((TextRange)this.lines.elementAt(0)).offsetX;
        }
        this.laidOut = true;
    }

    /**
     * This counts characters, not pixels: the slice length when both indexes are set, otherwise
     * the full length. Empty text still counts as 1.
     */
    public final int getDefaultWidth() {
        if (TextUtil.isEmpty(this.text)) {
            return 1;
        }
        if (this.startIndex >= 0 && this.endIndex >= 0) {
            return this.endIndex - this.startIndex;
        }
        return this.text.length();
    }

    public final int getHeight() {
        return this.lineCount;
    }

    public final boolean hitTest(int x, int y) {
        if (this.lines == null) {
            return false;
        }
        int lineY = this.startY;
        int i = 0;
        while (i < this.lines.size()) {
            TextRange textRange = (TextRange)this.lines.elementAt(i);
            // Lines are tested as stacked rectangles from startY, each one as wide as its line and
            // ImageCache.lineHeight tall.
            if (StreamUtil.isInRect(x, y, textRange.offsetX, lineY, textRange.offsetY, ImageCache.lineHeight)) {
                return true;
            }
            lineY += ImageCache.lineHeight;
            ++i;
        }
        return false;
    }

    public final void registerUrl() {
        // Without confirm text the link is registered directly. Otherwise a Yes/No prompt is
        // shown, with Yes referring to this item and No to nothing.
        if (TextUtil.isEmpty(this.confirmText)) {
            super.registerUrl();
            return;
        }
        Vector vector = new Vector();
        MenuItem menuItem = new MenuItem(2, Strings.get("Yes"), 1, 0, this);
        MenuItem menuItem2 = new MenuItem(3, Strings.get("No"), 1, 1, null);
        vector.addElement(menuItem);
        vector.addElement(menuItem2);
        this.screen.showWithCommands(this.confirmText, null, vector, 0);
    }

    public final String getStringProperty(String key) {
        if (TextUtil.equalsOptionalCase("text", key, true)) {
            return this.text;
        }
        return super.getStringProperty(key);
    }

    public final void setStringProperty(String key, String text) {
        if (TextUtil.equalsOptionalCase("text", key, true)) {
            this.setText(text);
            // Changing the text through the "text" property also resets the screen so layout is
            // redone.
            this.screen.onReset();
            return;
        }
        super.setStringProperty(key, text);
    }

    public final void paintContent(Graphics g, int startX, int startY, int clipHeight, int offsetY, boolean focused) {
        int lineCount = this.getLineCount();
        int top = startY + offsetY;
        int color = this.textColor < 0 ? Colors.defaultText : this.textColor;
        if (focused) {
            color = this.focusColor < 0 ? Colors.focusText : this.focusColor;
        }
        int bgColor = this.backgroundColor;
        int highlightBg = -1;
        int highlightFg = -1;
        // For a focused link, the highlight colors are used. An unfocused link with style bit 512
        // has bit 64 cleared. Otherwise bit 64 is set and, without an explicit textColor, one of
        // two fixed colors is picked by whether linkTarget was visited.
        if (!TextUtil.isEmpty(this.getUrl())) {
            if (focused) {
                highlightBg = Colors.highlightBackground;
                highlightFg = Colors.highlightText;
            } else if ((this.style & 512) != 0) {
                this.style &= -65;
            } else {
                this.style |= 64;
                if (this.textColor < 0) {
                    color = MORANGE.instance.isVisitedUrl(this.linkTarget) ? 8388736 : 255;
                }
            }
        }
        int bottom = startY + clipHeight;
        int lineHeight = g.getFont().getHeight() + textMarginY;
        // The gap layout added beyond whole line heights, which is applied to every line after the
        // first.
        int extraSpace = this.lineCount - lineHeight * lineCount;
        Vector vector = this.lines;
        if (vector == null) {
            return;
        }
        int first = Math.max(-top / lineHeight, 0);
        for (int i = first; i < lineCount; ++i) {
            int lineY = top + i * lineHeight;
            if (i > 0) {
                lineY += extraSpace;
            }
            // Drawing stops at the first line that begins at or below the clip bottom.
            if (lineY >= bottom) {
                return;
            }
            TextRange textRange = (TextRange)vector.elementAt(i);
            int lineBg = bgColor;
            int x = startX + 0;
            // With style bit 32 and no focus, the background is filled as a band to the item
            // width, and drawText is then given no background of its own.
            if (!focused && bgColor >= 0 && (this.style & 32) != 0) {
                g.setColor(bgColor);
                g.fillRect(x + textRange.offsetX, lineY, this.width - x, lineHeight);
                lineBg = -1;
            }
            textRange.drawText(g, this.text, x, lineY, color, lineBg, highlightBg, highlightFg, this.style);
        }
    }

    public final Widget newInstance(String newText) {
        // State is copied but the lines cache is not, so the copy re-wraps on its first layout.
        TextItem textItem = new TextItem(this.screen, (String)null, 0);
        textItem.linkTarget = this.linkTarget;
        textItem.backgroundColor = this.backgroundColor;
        textItem.confirmText = this.confirmText;
        textItem.endIndex = this.endIndex;
        textItem.rightAligned = this.rightAligned;
        textItem.firstLineBreak = this.firstLineBreak;
        textItem.lineCount = this.lineCount;
        textItem.highlighted = this.highlighted;
        textItem.startIndex = this.startIndex;
        textItem.text = this.text;
        textItem.textColor = this.textColor;
        textItem.focusColor = this.focusColor;
        return textItem;
    }

    public TextItem(ListScreen parent, InputStream input) throws IOException {
        this(parent, (String)null, 0);
        super.removeStyle(rtlStyleBit);
        StreamUtil.readEntries(input, this);
        String url;
        // A link with no explicit text color gets its resolved target, which paintContent uses for
        // the visited check.
        if (!TextUtil.isEmpty(url = this.getUrl()) && parent != null && this.textColor < 0) {
            this.linkTarget = parent.resolveUrl(url);
            if (url.equals(this.linkTarget)) {
                this.linkTarget = url;
            }
        }
    }

    public final void applyField(byte type, byte[] data) throws IOException {
        switch (type) {
            case 1: {
                this.setLabel(TextUtil.decodeUtf8(data));
                return;
            }
            case 2: {
                this.setText(TextUtil.decodeUtf8(data));
                return;
            }
            case 84: {
                this.backgroundColor = StreamUtil.readIntFromBytes(data);
                return;
            }
            case 85: {
                this.textColor = StreamUtil.readIntFromBytes(data);
                return;
            }
            case 5: {
                // Empty confirm text falls back to the localized "Confirm?".
                this.setConfirmText(TextUtil.orDefault(TextUtil.decodeUtf8(data), Strings.get("Confirm?")));
                return;
            }
            case 3: {
                // Only the value 1 turns on style bit 32 for band backgrounds. Other values leave
                // the style unchanged.
                if (data[0] == 1) {
                    this.style|=32;
                }
                return;
            }
            case 4: {
                // The first byte is a flag set: bits 1, 2 and 4 add styles 128, 256 and 512, bit 8
                // sets highlighted, and bit 16 sets right alignment.
                if ((data[0] & 1) != 0) {
                    this.addStyle(128);
                }
                if ((data[0] & 2) != 0) {
                    this.addStyle(256);
                }
                if ((data[0] & 4) != 0) {
                    this.addStyle(512);
                }
                this.highlighted = (data[0] & 8) != 0;
                this.rightAligned = (data[0] & 16) != 0;
                return;
            }
        }
        // Unrecognised field types fall through to Widget.
        super.applyField(type, data);
    }
}
