/*
 * Turns records of one service into byte streams and back. readFrom reads a type byte and fills
 * values from a layout chosen by it, and writeTo writes the type byte and then the values in that
 * type's layout. The same type number does not share a layout in both directions: type 1, for
 * example, reads as raw bytes but writes as tagged fields. A type-9 read is an image batch,
 * optionally copied into a record store whose name was queued in pendingEntries under the batch's
 * filename.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

// Reads and writes typed records; the layout of each record depends on its type byte
public final class RecordCodec extends EnvelopeBase {
    /**
     * Parsed as hexadecimal from the "BSI" property when the class loads, so MORANGE.instance must
     * already exist. A non-hex value throws NumberFormatException.
     */
    public static final int sessionTypeCode = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("BSI", "1d"), 16);

    /**
     * Entries are flat pairs guarded by locking the vector. Reading a type-9 record consumes both
     * entries of the matching pair.
     */
    public static Vector pendingEntries = new Vector(); // key followed by record store name

    public final EnvelopeBase readFrom(InputStream is) throws IOException {
        // At end of stream read() gives -1, which casts to byte -1 and reaches the default case,
        // leaving values empty.
        type = (byte)is.read();
        values = new Vector();
        Object value;
        final Vector rv = values;
        switch (type) {
            case 1:
            case 2:
            case 7: {
                    // Types 1, 2 and 7 take whatever the stream reports as available as one byte
                    // array.
                    byte[] data = new byte[StreamUtil.ensureMemory(is.available())];
                    is.read(data);
                    rv.addElement(data);
                    return this;
                }
            case 5: {
                // Two short-length UTF-8 strings and then an int-length byte array.
                rv.addElement(
                    TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(is)));
                rv.addElement(TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(is)));
                rv.addElement(StreamUtil.readIntLengthBytes(is));
                return this;
            }
            case 9: {
                String filename = TextUtil.decodeUtf8(
                    StreamUtil.readShortLengthBytes(is));
                rv.addElement(filename);
                String pendingFile = null;
                synchronized(pendingEntries) {
                    int i;
                    // The filename is the pair's key; the store name is the element after it, and
                    // both are removed together.
                    if ((i = pendingEntries.indexOf(filename)) >= 0) {
                        pendingFile = (String)pendingEntries.elementAt(i + 1);
                        pendingEntries.removeElementAt(i);
                        pendingEntries.removeElementAt(i);
                    }
                }
                IndexedRecordStore db = null;
                if (pendingFile != null) {
                    db = IndexedRecordStore.open(pendingFile);
                    db.openStore();
                }
                int available = is.available();
                long free = MORANGE.instance.freeMemory;
                // A System.gc call is made first when the pending bytes exceed the last recorded
                // free memory.
                if (available > free) {
                    System.gc();
                }

                // The entry count is read before maybeGunzipStream, so the count itself is never
                // compressed even when the entries are.
                int count = StreamUtil.readShortFromStream(is);
                is = StreamUtil.maybeGunzipStream(is);

                long millis = System.currentTimeMillis();
                for (int i = 0; i < count; i++) {
                    String key = TextUtil.decodeUtf8(
                        StreamUtil.readShortLengthBytes(is));
                    byte[] data = StreamUtil.readIntLengthBytes(is);
                    try {
                        if (db != null) {
                            db.addRecord(key, data);
                        }

                        rv.addElement(key);
                        // The third argument is true when no record store takes the data. Values
                        // grow as filename, then key and image pairs.
                        rv.addElement(BrowserPage.loadImage(key, data, db == null));

                    } catch(OutOfMemoryError e) {
                        // a key whose image was not added is dropped: the pairs stay in step
                        if (rv.size() % 2 == 0) {
                            // With the filename and one full pair the size is 3; adding the next
                            // key makes it 4. An even size therefore means a key is waiting
                            // without its image. A failure inside addRecord leaves the size odd,
                            // so nothing is removed.
                            rv.removeElementAt(rv.size() - 1);
                        }
                        System.gc();
                        MORANGE.logMessage("OI: " + e);
                    }
                }
                if (db != null) {
                    // The store is closed after the batch, and the elapsed time since the loop
                    // began is logged.
                    db.closeStore();
                    millis = System.currentTimeMillis() - millis;
                    MORANGE.logMessage("IC: " + millis);
                }
                return this;
            }
            case 10: {
                // Two short-length strings and a byte-length string, then an int-length byte array
                // as the last value.
                rv.addElement(
                    TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(is)));
                rv.addElement(TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(is)));
                rv.addElement(TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(is)));
                value = StreamUtil.readIntLengthBytes(is);
                break;
            }
            case 11: {
                rv.addElement(
                    TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(is)));
                // The int-length payload is decoded as UTF-8 text here, not kept as bytes.
                value = TextUtil.decodeUtf8(StreamUtil.readIntLengthBytes(is));
                break;
            }
            case 12: {
                value = new Byte((byte)is.read());
                break;
            }
            case 13: {
                rv.addElement(new Byte((byte)is.read()));
                rv.addElement(new Integer(StreamUtil.readIntFromStream(is)));
                value = new Integer(StreamUtil.readIntFromStream(is));
                break;
            }
            case 14: {
                rv.addElement(new Byte((byte)is.read()));
                rv.addElement(new Integer(StreamUtil.readIntFromStream(is)));
                rv.addElement(new Integer(StreamUtil.readIntFromStream(is)));
                value = StreamUtil.readIntLengthBytes(is);
                break;
            }
            case 50: {
                // StoredMessage reads its own fields from the stream.
                value = new StoredMessage(is);
                break;
            }
            default:
                // Unknown types return with values empty.
                return this;
        }
        // Every case that breaks instead of returning adds its last value here.
        rv.addElement(value);
        return this;
    }

    public final void writeTo(OutputStream os) throws IOException {
        os.write(type);
        switch (type) {
            case 1: {
                StreamUtil.writeShortLengthBytes(
                    os, TextUtil.toUtf8Bytes((String)values.firstElement()));
                String label = (String)values.elementAt(1);
                // The count byte gives the number of tag and value fields that follow: tags 2, 3,
                // 4, 8, 9, 10 and 11 make 7, and a label under tag 1 makes 8.
                os.write((TextUtil.isEmpty(label) ? 0 : 1) + 7);
                if (!TextUtil.isEmpty(label)) {
                    os.write(1);
                    StreamUtil.writeShortLengthBytes(os, TextUtil.toUtf8Bytes(label));
                }
                os.write(2);
                StreamUtil.writeShortLengthBytes(
                    os, StreamUtil.toShortBytes((short)Math.min(MORANGE.instance.limit, 4 * ListScreen.getContentWidth() / 5)));

                os.write(3);
                StreamUtil.writeShortLengthBytes(
                    os, new byte[]{WebScreen.imageQualities[WebScreen.imageQuality]});

                os.write(4);
                StreamUtil.writeShortLengthBytes(
                    os, new byte[]{((Byte)values.elementAt(2)).byteValue()});

                os.write(8);
                StreamUtil.writeShortLengthBytes(
                    os, StreamUtil.toShortBytes(((Short)values.elementAt(3)).shortValue()));

                os.write(9);
                StreamUtil.writeShortLengthBytes(os, TextUtil.toUtf8Bytes(MORANGE.instance.systemInfo));

                os.write(10);
                StreamUtil.writeShortLengthBytes(
                    os, StreamUtil.toShortBytes((short)ListScreen.getViewHeight()));

                os.write(11);
                StreamUtil.writeShortLengthBytes(
                    os, (byte[])values.elementAt(4));
                break;
            }
            case 2: {
                // The page writes its own form data.
                BrowserPage web = (BrowserPage)values.elementAt(0);
                web.submitForm(os);
                break;
            }
            case 3: {
                StreamUtil.writeByteLengthBytes(
                    os, TextUtil.toUtf8Bytes((String)values.firstElement()));
                break;
            }
            case 5: {
                StreamUtil.writeShort(os, MORANGE.instance.limit);
                os.write(WebScreen.imageQualities[WebScreen.imageQuality]);

                StreamUtil.writeShortLengthBytes(
                    os, TextUtil.toUtf8Bytes((String)values.elementAt(0)));
                StreamUtil.writeShortLengthBytes(
                    os, TextUtil.toUtf8Bytes((String)values.elementAt(1)));
                break;
            }
            case 7: {
                StreamUtil.writeInt(os, ((Integer)values.firstElement()).intValue());
                break;
            }
            case 9: {
                StreamUtil.writeShort(os, 4 * ListScreen.getContentWidth() / 5);
                os.write(WebScreen.imageQualities[WebScreen.imageQuality]);

                StreamUtil.writeShortLengthBytes(
                    os, TextUtil.toUtf8Bytes((String)values.elementAt(0)));
                os.write(((Byte)values.elementAt(1)).byteValue());
                // Entries from index 2 on must be ImageRequest objects. Their count is written,
                // then all URLs, then all values, in two separate passes.
                StreamUtil.writeShort(os, values.size() - 2);
                for (int i = 2; i < values.size(); i++) {
                    StreamUtil.writeShortLengthBytes(
                        os, TextUtil.toUtf8Bytes(((ImageRequest)values.elementAt(i)).url));
                }
                for (int i = 2; i < values.size(); i++) {
                    StreamUtil.writeByteLengthBytes(
                        os, ((ImageRequest)values.elementAt(i)).value);
                }
                break;
            }
            case 10: {
                StreamUtil.writeShortLengthBytes(os, TextUtil.toUtf8Bytes((String)values.elementAt(0)));
                StreamUtil.writeShortLengthBytes(os, TextUtil.toUtf8Bytes((String)values.elementAt(1)));
                break;
            }
            case 11: {
                StreamUtil.writeShortLengthBytes(os, TextUtil.toUtf8Bytes((String)values.elementAt(0)));
                StreamUtil.writeBytes(os, TextUtil.toUtf8Bytes((String)values.elementAt(1)));
                break;
            }
            case 12: {
                StreamUtil.writeShortLengthBytes(os, TextUtil.toUtf8Bytes((String)values.elementAt(0)));
                StreamUtil.writeByteLengthBytes(os, TextUtil.toUtf8Bytes((String)values.elementAt(1)));
                StreamUtil.writeShortLengthBytes(os, TextUtil.toUtf8Bytes((String)values.elementAt(2)));
                StreamUtil.writeInt(os, ((Integer)values.elementAt(3)).intValue());
                StreamUtil.writeInt(os, ((Integer)values.elementAt(4)).intValue());
                StreamUtil.writeBytes(os, (byte[])values.elementAt(5));
                break;
            }
            case 13: {
                StreamUtil.writeShortLengthBytes(os, TextUtil.toUtf8Bytes((String)values.elementAt(0)));
                StreamUtil.writeByteLengthBytes(os, TextUtil.toUtf8Bytes((String)values.elementAt(1)));
                break;
            }
            case 14: {
                StreamUtil.writeShortLengthBytes(os, TextUtil.toUtf8Bytes((String)values.elementAt(0)));
                StreamUtil.writeInt(os, ((Integer)values.elementAt(1)).intValue());
                StreamUtil.writeInt(os, ((Integer)values.elementAt(2)).intValue());
                break;
            }
            case 50: {
                StreamUtil.writeByteLengthBytes(os, TextUtil.toUtf8Bytes((String)values.elementAt(0)));
                // Types not listed here write only the type byte.
                os.write(((Byte)values.elementAt(1)).byteValue());
                break;
            }
        }
    }
}
