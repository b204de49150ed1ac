package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A component that reads and handles the packets of one type code
 * (registered with PacketDispatcher.registerProcessor).
 */
public interface PacketProcessor {
	EnvelopeBase parse(int type, InputStream in) throws IOException;

	void handle(String sid, EnvelopeBase msg);
}
