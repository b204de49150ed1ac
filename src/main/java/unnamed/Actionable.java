package unnamed;

import java.io.IOException;

/**
 * Receives the entries of a tagged entry block (StreamUtil.readEntries):
 * one call per entry with its id and its raw bytes.
 */
public interface Actionable {
	void applyField(byte type, byte[] data) throws IOException;
}
