/*
 * Reads and writes a typed envelope whose first byte picks which fields fill the inherited values
 * vector. readFrom stores the type byte, then parses the rest of the stream, possibly gunzipped,
 * into values. writeTo emits the type byte and a zero byte, then fields taken from values by
 * index.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class EnvelopeCodec
extends EnvelopeBase {
	public final EnvelopeBase readFrom(InputStream inputStream) throws IOException {

		type = (byte) inputStream.read();
		// Only the bytes after the type byte go through maybeGunzipStream, so the type itself is
		// read uncompressed.
		InputStream inputstream = StreamUtil.maybeGunzipStream(inputStream);
		this.values = new Vector();
		switch (type) {
			// At end of stream read() returns -1, and the cast gives type -1, which lands here and
			// leaves values empty.
			default: {
				break;
			}
			case 35:
			case 9: {
				this.values.addElement(new ChatSession(inputstream));
				break;
			}
			case 28: {
				this.values.addElement(new Integer(StreamUtil.readIntFromStream(inputstream)));
				this.values.addElement(StreamUtil.readIntLengthBytes(inputstream));
				break;
			}
			// Values end as Integer, Byte, byte[] at indexes 0, 1, 2, the positions writeTo's case
			// 1 reads.
			case 1: {
				this.values.addElement(new Integer(StreamUtil.readIntFromStream(inputstream)));
				// skipped field
				StreamUtil.readIntFromStream(inputstream);
				this.values.addElement(new Byte((byte) inputstream.read()));
				this.values.addElement(StreamUtil.readShortLengthBytes(inputstream));
			}
		}
		return this;
	}

	public final void writeTo(OutputStream outputStream) throws IOException {

		outputStream.write(type);
		// This zero byte follows the type for every type, including unknown ones.
		outputStream.write(0);
		switch (type) {
			default: {
				break;
			}
			case 1: {
				StreamUtil.writeInt(outputStream, 0);
				StreamUtil.writeInt(outputStream, ((Integer) (Integer) this.values.elementAt(0)).intValue());
				outputStream.write(((Byte) (Byte) this.values.elementAt(1)).byteValue());
				StreamUtil.writeShortLengthBytes(outputStream, (byte[]) (byte[]) this.values.elementAt(2));
				break;
			}
			case 28: {
				StreamUtil.writeInt(outputStream, ((Integer) (Integer) this.values.elementAt(0)).intValue());
				StreamUtil.writeShort(outputStream, ((Short) (Short) this.values.elementAt(1)).shortValue());
				StreamUtil.writeShort(outputStream, ((Short) (Short) this.values.elementAt(2)).shortValue());
				break;
			}
		}
	}
}
