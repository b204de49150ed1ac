package unnamed;

/**
 * Receives a finished sound recording from the audio player (SyncHandler.setObserver).
 */
public interface AudioListener {
	void putBytes(byte[] data, String contentType);
}
