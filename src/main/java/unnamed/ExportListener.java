package unnamed;

/**
 * The phone file browser as other features use it (FileSystemProvider hands it out).
 */
public interface ExportListener {

	/** Lets the user pick a folder and saves a file there, its bytes coming from the sink. */
	void startDownload(DataSink sink, String fileName, int fileSize);

	/** Lets the user pick a file and hands its content to the sink. */
	void selectFile(DataSink sink, String[] extensions);

	/** Lets the user pick a file and hands its location to the sink. */
	void selectFileForSave(DataSink sink, String[] extensions);

	/** Uploads a phone file in chunks through the sink. */
	void startUpload(DataSink sink, String localUrl, int offset, String uploadUrl);
}
