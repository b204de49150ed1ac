/*
 * Breaks a string into line ranges for a font and given widths, appending TextRange objects to the
 * caller's vector. Lines end at CR, LF or CRLF. Otherwise they break after the last space, hyphen
 * or CJK character that fits. Runs of Hebrew and Arabic characters are measured as one piece. One
 * shared instance is returned by getInstance, and cancel stops a wrap in progress because the loop
 * checks the flag before each character.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper
{
    public TextWrapper()
    {
        lineCount = 0;
        lastIndex = 0;
        wrapping = true;
    }

    // Splits text into line ranges that fit the given widths; the first line may use its own width.
    public final synchronized void wrapText(String text, Vector results, Font font,
            int availableWidth, int width, int maxLines, int startIndex, int endIndex)
    {
        // lineCount records the requested span (5 to 12 gives 7), or the whole length when the
        // bounds are negative or empty.
        wrapping = true;
        if(endIndex > startIndex && startIndex >= 0)
            lineCount = endIndex - startIndex;
        else
            lineCount = text.length();
        int stdAvailableWidth = width;
        // When availableWidth is not positive, the first line also uses the standard width.
        int maxWidth = availableWidth <= 0 ? stdAvailableWidth : availableWidth;
        int lineWidth = 0;
        int breakCheckpoint = -1;
        int checkpointWidth = 0;
        if(startIndex < 0)
            startIndex = 0;
        if(endIndex < 0)
            endIndex = text.length();
        int lineStart = startIndex;
        int i;
        for(i = startIndex; i < endIndex; i++) {
            if(!wrapping)
                return;
            lastIndex = i;
            // A negative maxLines means no limit. Otherwise the wrap stops once the vector holds
            // that many ranges, counting any it held beforehand.
            if(maxLines >= 0 && results.size() >= maxLines)
                break;
            // The first-line width applies only while the vector is empty, so a non-empty vector
            // gets the standard width throughout.
            int currentMax = results.isEmpty() ? maxWidth : stdAvailableWidth;
            char curChar = text.charAt(i);
            if(curChar != '\r' && curChar != '\n') {
                int widthBefore = lineWidth;
                int charStart = i;
                int charWidth;
                if(isRtlChar(curChar)) {
                    // A run of right-to-left characters is measured as one piece.
                    int rtlStart = i;
                    for(; i < endIndex; i++) {
                        char next = text.charAt(i);
                        if(!isRtlChar(next)) {
                            // Steps back so that the loop's i++ lands on the first character after
                            // the run.
                            i--;
                            break;
                        }
                        curChar = next;
                    }
                    // The run reached the end, so i is clamped to the last index.
                    if(i >= endIndex)
                        i = endIndex - 1;
                    charWidth = font.substringWidth(text, rtlStart, (i - rtlStart) + 1);
                } else {
                    // Remembers the latest break opportunity and the line width before it.
                    if(isBreakChar(curChar)) {
                        breakCheckpoint = i;
                        checkpointWidth = widthBefore;
                    }
                    charWidth = font.charWidth(curChar);
                }
                lineWidth += charWidth;
                if(lineWidth > currentMax) {
                    // A single character wider than a later line is forced onto a line of its own
                    // by stepping past it.
                    if(i - lineStart == 0) {
                        if(results.isEmpty()) {
                            // nothing fits the first line: measure the text again for the next one
                            results.addElement(TextRange.EMPTY);
                            lineWidth = widthBefore;
                            i = charStart - 1;
                            continue;
                        }
                        i++;
                    }
                    if(!isBreakChar(curChar)) {
                        // Backs up to just after the last break character. For "hello world" with
                        // "wor" overflowing, the line is 0 to 6 with the width of "hello", and the
                        // next line starts at 6.
                        if(breakCheckpoint >= 0) {
                            i = breakCheckpoint + 1;
                            widthBefore = checkpointWidth;
                        } else if(results.isEmpty()) {
                            results.addElement(TextRange.EMPTY);
                            lineWidth = widthBefore;
                            i = charStart - 1;
                            continue;
                        }
                    }
                    results.addElement(new TextRange(lineStart, i, 0, widthBefore));
                    lineWidth = 0;
                    breakCheckpoint = -1;
                    checkpointWidth = 0;
                    lineStart = i;
                    // The loop's i++ undoes this, so measuring of the next line starts at
                    // lineStart.
                    i--;
                }
            } else {
                // Hard break: the newline character itself is excluded from the range.
                results.addElement(new TextRange(lineStart, i, 0, lineWidth));
                lineWidth = 0;
                breakCheckpoint = -1;
                checkpointWidth = 0;
                lineStart = i + 1;
                // A CR followed by LF counts as one break.
                if(curChar == '\r' && lineStart < endIndex && text.charAt(lineStart) == '\n') {
                    lineStart++;
                    i++;
                }
            }
        }

        // Trailing text without a break becomes the last line; a cancelled wrap returns earlier
        // and adds none.
        if(i - lineStart > 0)
            results.addElement(new TextRange(lineStart, i, 0, lineWidth));
    }

    public static synchronized TextWrapper getInstance()
    {
        return instance;
    }

    public final int getLineCount()
    {
        if(lineCount > 0)
            return lastIndex;
        else
            return 0;
    }

    public final void cancel()
    {
        // The next wrapText call sets the flag back to true.
        wrapping = false;
    }

    private static boolean isBreakChar(char c)
    {
        return " -".indexOf(c) >= 0 ||
            (c >= 0x2e80 && c <= 0x9fff) ||
            (c >= 0xf900 && c <= 0xfaff);
    }

    private static boolean isRtlChar(char c)
    {
        return c >= '\u0590' && c <= '\u06ff';
    }

    private static final TextWrapper instance = new TextWrapper();
    private int lineCount;
    private int lastIndex;
    private boolean wrapping;
}
