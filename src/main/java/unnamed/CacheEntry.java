package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A page kept in the persistent cache (EntryCache): the cache group, the page
 * address and the record store holding the page. Entries are equal by address.
 */
public final class CacheEntry {
	public String group;
	public String key;
	public String storeName;

	public CacheEntry(String group, String key, String storeName) {
		this.group = group;
		this.key = key;
		this.storeName = storeName;
	}

	// An entry that cannot be read keeps null fields and is skipped by the reader
	public CacheEntry(InputStream in) {
		try {
			group = TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(in));
			key = TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(in));
			storeName = TextUtil.decodeUtf8(StreamUtil.readShortLengthBytes(in));
		} catch (IOException e) {
			MORANGE.logMessage("CacheEntry: " + e);
		}
	}

	public final void write(OutputStream out) {
		try {
			StreamUtil.writeShortLengthBytes(out, TextUtil.toUtf8Bytes(group));
			StreamUtil.writeShortLengthBytes(out, TextUtil.toUtf8Bytes(key));
			StreamUtil.writeShortLengthBytes(out, TextUtil.toUtf8Bytes(storeName));
		} catch (IOException e) {
			MORANGE.logMessage("CacheEntry: " + e);
		}
	}

	public final boolean equals(Object other) {
		return other instanceof CacheEntry && TextUtil.equalsNonEmpty(key, ((CacheEntry) other).key);
	}

	public final int hashCode() {
		return key == null ? 0 : key.hashCode();
	}
}
