package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Something that writes itself as the body of an outgoing packet.
 */
public interface ResponseHandler {
	void writeTo(OutputStream out) throws IOException;
}
