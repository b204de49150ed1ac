package unnamed;

/**
 * Told how far a download has got.
 */
public interface ProgressListener {
	void onProgress(int percent);
}
