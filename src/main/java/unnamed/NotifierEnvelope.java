package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Home notifications, handled by HomePortal.
 * 101: new events to alert about; 102: row indexes of the events to remove;
 * 103: event rows to add or replace (matched by row index).
 */
public final class NotifierEnvelope extends EnvelopeBase {
	public static final int TYPE = 0x1e;

	public final EnvelopeBase readFrom(InputStream inputStream) throws IOException {
		type = (byte) inputStream.read();
		values = new Vector();
		switch (type) {
			case 101:
			case 103: {
				// gzip flag, count, then the rows as page widgets
				InputStream input = StreamUtil.maybeGunzipStream(inputStream);
				int count = StreamUtil.readShortFromStream(input);
				for (int i = 0; i < count; ++i) {
					Widget widget = Widget.readWidget(null, input);
					if (widget != null) {
						values.addElement(widget);
					}
				}
				break;
			}
			case 102: {
				int count = StreamUtil.readShortFromStream(inputStream);
				for (int i = 0; i < count; ++i) {
					values.addElement(new Integer(StreamUtil.readIntFromStream(inputStream)));
				}
				break;
			}
			default: {
				break;
			}
		}
		return this;
	}

	public final void writeTo(OutputStream outputStream) throws IOException {
		outputStream.write(type);
		switch (type) {
			case 102: {
				StreamUtil.writeShort(outputStream, values.size());
				for (int i = 0; i < values.size(); ++i) {
					StreamUtil.writeInt(outputStream, ((Integer) values.elementAt(i)).intValue());
				}
				break;
			}
			default: {
				break;
			}
		}
	}
}
