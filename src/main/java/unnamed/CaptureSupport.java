package unnamed;

/**
 * The camera, loaded by VideoSnapshot only when the phone has one (class bj).
 */
public interface CaptureSupport {
	/** Shows the viewfinder; the picture goes to the callback. Returns false when the camera cannot be used. */
	boolean startVideoCapture(CaptureCallback callback);

	/** The label of the chosen picture size, e.g. "640x480" ("" for the phone's default). */
	String getSizeLabel();

	/** Lets the user choose the picture size. */
	void selectResolution();
}
