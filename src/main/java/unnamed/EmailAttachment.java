/*
 * Holds one e-mail attachment record in SettingsBase slots: a reference string, a name string and
 * an integer size. It reads the record from a stream and writes it back in the same field order.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

public final class EmailAttachment extends SettingsBase {
   /**
    * Slot counts for the base class: two string slots and one int slot, matching the highest
    * indices 1 and 0 used below.
    */
   public final byte stringCount() {
      return 2;
   }

   public final byte intCount() {
      return 1;
   }

   public EmailAttachment() {
   }

   public EmailAttachment(String ref, String name, int size) {
      this.putString((byte)0, ref);
      this.putString((byte)1, name);
      this.putInt((byte)0, size);
   }

   public EmailAttachment(InputStream in) {
      this.readFrom(in);
   }

   /**
    * Reads the ref with a one-byte length prefix, then the name with a two-byte length prefix,
    * then the size. A failure is logged, and the slots read so far stay set.
    */
   private void readFrom(InputStream in) {
      try {
         this.putString((byte)0, TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(in)));
         this.putString((byte)1, TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(in)));
         this.putInt((byte)0, StreamUtil.readIntFromStream(in));
      } catch (Exception e) {
         MORANGE.logMessage("EmailAttachment.fromBytes: " + e);
      }
   }

   /**
    * Writes the fields in the same order and with the same prefix widths that readFrom expects.
    * Errors are only logged, so part of the record may already be written.
    */
   public final void writeTo(OutputStream out) {
      try {
         StreamUtil.writeByteLengthBytes(out, TextUtil.toUtf8Bytes(this.getString((byte)0)));
         StreamUtil.writeShortLengthBytes(out, TextUtil.toUtf8Bytes(this.getString((byte)1)));
         StreamUtil.writeInt(out, this.getInt((byte)0));
      } catch (Exception e) {
         MORANGE.logMessage("EmailAttachment.toBytes: " + e);
      }
   }
}
