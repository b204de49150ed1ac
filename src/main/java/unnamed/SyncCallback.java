package unnamed;

/**
 * A link whose download progress can be shown by a listener
 * (SyncConnection; BaseScreen attaches its status box).
 */
public interface SyncCallback {
	void setListener(ProgressListener listener);
}
