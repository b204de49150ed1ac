package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The script of a page (page widget type 109): its code, given in pieces in fields 1 to 20,
 * which BrowserPage.parseDocument hands to a ScriptRunner.
 */
public final class PageScript extends Widget implements Actionable {
   public byte[] data;
   private ByteArrayOutputStream buffer;

   private PageScript(ListScreen owner) {
      super(owner, 0);
   }

   public PageScript(ListScreen owner, InputStream stream) throws IOException {
      this(owner);
      super.removeStyle(rtlStyleBit);
      this.buffer = new ByteArrayOutputStream();
      StreamUtil.readEntries(stream, this);
      this.data = StreamUtil.toByteArrayAndClose(this.buffer);
      this.buffer = null;
   }

   public final void applyField(byte field, byte[] value) throws IOException {
      // Fields 1 to 20 carry the script
      if(field >= 1 && field <= 20) {
         this.buffer.write(value);
      } else {
         super.applyField(field, value);
      }

   }
}
