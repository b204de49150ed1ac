package unnamed;

/**
 * The caller's side of a phone file transfer run by the FileBrowser (an ExportListener):
 * it supplies the bytes to save, sends the chunks of an upload and hears the outcome.
 */
public interface DataSink {

	/** Returns the next block of a download (null or empty ends it); sizeInOut[0] holds the total size. */
	byte[] fetchData(int offset, int length, Object lock, int[] sizeInOut);

	/** Sends one chunk of an upload; returns 0 to go on. */
	byte storeData(String url, String hash, String fileName, int fileSize, int offset, byte[] chunk, Object lock);

	/** The transfer ended: 0 ok, 1 cancelled, 2 cannot open / no permission, 3 memory or other failure. */
	void onEvent(String url, String name, byte code);

	/** A picked file and its content. */
	void logFile(String name, byte[] data);

	/** A picked file: its location, name, size and time of change. */
	void onProgress(String url, String name, int size, long lastModified);
}
