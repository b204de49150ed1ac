/*
 * Serializes a chat entry as a type byte followed by fields that depend on the type, kept in order
 * in the inherited values vector. readFrom rebuilds values from a stream and writeTo writes them
 * back, so both methods must agree on each type's index layout: type 1 holds a string, a Byte, a
 * string and a Long; type 2 holds a string and a Long; type 3 holds a string, a string, a Byte and
 * a Long.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ChatRecord
    extends EnvelopeBase {

    // Reads the layout writeTo writes.
    public final EnvelopeBase readFrom(InputStream is) throws IOException {
        // At end of stream read returns -1, which casts to type -1, so no fields are read and
        // values stays empty.
        type = (byte)is.read();
        values = new Vector();
        // These guards overlap to give each type its own order; for example, type 3 reads the
        // byte-length string, then the short-length string, then the byte, while type 1 reads its
        // byte before the short-length string.
        if (type >= 1 && type <= 3) {
            values.addElement(TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(is)));
        }
        if (type == 1) {
            values.addElement(new Byte((byte)is.read()));
        }
        if (type == 1 || type == 3) {
            values.addElement(TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(is)));
        }
        if (type == 3) {
            values.addElement(new Byte((byte)is.read()));
        }
        if (type >= 1 && type <= 3) {
            // The trailing long is built from exactly eight bytes read by StreamUtil.readFully.
            byte[] t = new byte[8];
            StreamUtil.readFully(is, t);
            values.addElement(new Long(StreamUtil.readLongFromBytes(t)));
        }
        return this;
    }

    /**
     * Types outside 1 to 3 write only the type byte, which mirrors readFrom. String fields go
     * through TextUtil.nullToEmpty before UTF-8 encoding, and a missing or wrongly typed element
     * in values fails with a cast or index exception.
     */
    public final void writeTo(OutputStream os) throws IOException {
        os.write(type);
        switch (type) {
            case 1: {
                StreamUtil.writeByteLengthBytes(os,
                                                TextUtil.toUtf8Bytes(
                    TextUtil.nullToEmpty((String)values.elementAt(0))));
                os.write(
                    ( (Byte)values.elementAt(1)).byteValue());
                StreamUtil.writeShortLengthBytes(os,
                                                 TextUtil.toUtf8Bytes(
                    TextUtil.nullToEmpty((String)values.elementAt(2))));
                StreamUtil.writeLong(os,
                                     ( (Long)values.elementAt(3)).longValue());
                break;
            }
            case 2: {
                StreamUtil.writeByteLengthBytes(os,
                                                TextUtil.toUtf8Bytes(
                    TextUtil.nullToEmpty((String)values.elementAt(0))));
                StreamUtil.writeLong(os,
                                     ( (Long)values.elementAt(1)).longValue());
                break;
            }
            case 3: {
                StreamUtil.writeByteLengthBytes(os,
                                                TextUtil.toUtf8Bytes(
                    TextUtil.nullToEmpty((String)values.elementAt(0))));
                StreamUtil.writeShortLengthBytes(os,
                                                 TextUtil.toUtf8Bytes(
                    TextUtil.nullToEmpty((String)values.elementAt(1))));
                os.write(
                    ( (Byte)values.elementAt(2)).byteValue());
                StreamUtil.writeLong(os,
                                     ( (Long)values.elementAt(3)).longValue());
                break;
            }
        }
    }


}
