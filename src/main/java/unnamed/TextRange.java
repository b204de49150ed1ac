/*
 * Describes a slice of a string, a start and end index plus a drawing offset, and renders it with
 * MIDP Graphics. drawText forwards its fields to the static drawTextRange. That method fills an
 * optional gradient or solid background, draws an optional shadow, then the text, then an optional
 * underline.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRange {
   /**
    * Zero-length range at the origin; its start of 0 still passes the bounds check whenever the
    * text is non-empty.
    */
   public static final TextRange EMPTY = new TextRange(0, 0, 0, 0);
   public short start;
   public short end;
   public short offsetX;
   public short offsetY;

   /**
    * Each int is narrowed to short, so values outside -32768..32767 wrap around.
    */
   public TextRange(int start, int end, int offsetX, int offsetY) {
      this.start = (short)start;
      this.end = (short)end;
      this.offsetX = (short)offsetX;
      this.offsetY = (short)offsetY;
   }

   public final int length() {
      return this.end - this.start;
   }

   public final void drawText(Graphics graphics, String text, int x, int y, int textColor, int backgroundColor, int gradientFrom, int gradientTo, int flags) {
      // offsetX shifts the x position, and offsetY is passed as the width used for the background
      // and underline.
      drawTextRange(graphics, text, this.start, this.length(), this.offsetY, x + this.offsetX, y, textColor, backgroundColor, gradientFrom, gradientTo, flags);
   }

   public static void drawTextRange(Graphics graphics, String text, int start, int length, int width, int x, int y, int textColor, int backgroundColor, int gradientFrom, int gradientTo, int flags) {
      Font font = graphics.getFont();
      int height = font.getHeight();
      int textOffset = ImageCache.textOffset;
      // Bad indexes or empty text draw nothing. For "hello", start 1 and length 3 draws "ell", but
      // start 5 fails the start check.
      if(start >= 0 && start < text.length() && length >= 0 && start + length <= text.length()) {
         // A negative colour means "none". The gradient needs both ends set and takes priority
         // over the solid background.
         if(gradientFrom >= 0 && gradientTo >= 0) {
            GradientCache.drawGradient(graphics, x, y, width, height, gradientFrom, gradientTo, gradientFrom == gradientTo);
            StreamUtil.drawBox(graphics, x, y, width, height, -1, -1, Colors.selectionColor, Colors.selectionColor);
            // Clears bit 0x100, so text on a gradient never gets the shadow.
            flags &= -257;
         } else if(backgroundColor >= 0) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(x, y, width, height);
         }

         // When the range covers the whole string, drawString is used instead of drawSubstring,
         // e.g. start 0 and length 5 for "hello".
         if(start == 0 && length == text.length()) {
            // Flag 0x100 draws a white shadow one pixel below and to the right
            if((flags & 256) != 0) {
               graphics.setColor(16777215);
               graphics.drawString(text, x + 1, y + textOffset + 1, 0);
            }

            // With a negative textColor the shadow colour, or the caller's current colour, stays
            // in effect.
            if(textColor >= 0) {
               graphics.setColor(textColor);
            }

            graphics.drawString(text, x, y + textOffset, 0);
         } else {
            if((flags & 256) != 0) {
               graphics.setColor(16777215);
               graphics.drawSubstring(text, start, length, x + 1, y + textOffset + 1, 0);
            }

            if(textColor >= 0) {
               graphics.setColor(textColor);
            }

            graphics.drawSubstring(text, start, length, x, y + textOffset, 0);
         }

         // Flag 0x40 underlines the text
         if((flags & 64) != 0) {
            // Stroke style 1 is DOTTED in MIDP; it is reset to SOLID afterwards so later drawing
            // is unaffected.
            graphics.setStrokeStyle(1);
            graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
            graphics.setStrokeStyle(0);
         }

      }
   }
}
