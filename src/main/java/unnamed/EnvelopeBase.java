package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Base of the packet body codecs: a type byte and its list of values.
 */
public abstract class EnvelopeBase implements ResponseHandler {

	/** Marker: nothing to handle (the body was not understood). */
	public static final EnvelopeBase NONE = new Marker();

	/** Marker: the body could not be read. */
	public static final EnvelopeBase FAILED = new Marker();

	public byte type;
	public Vector values;

	public EnvelopeBase encode(byte type, Vector values) {
		this.type = type;
		this.values = values;
		return this;
	}

	public abstract EnvelopeBase readFrom(InputStream in) throws IOException;

	public abstract void writeTo(OutputStream out) throws IOException;

	private static final class Marker extends EnvelopeBase {
		public EnvelopeBase readFrom(InputStream in) {
			return this;
		}

		public void writeTo(OutputStream out) {
		}
	}
}
