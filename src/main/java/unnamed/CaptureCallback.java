package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Receives the picture taken with the camera ("Use photo" in the preview).
 */
public interface CaptureCallback {
	void onPhotoCaptured(byte[] data, Image image);
}
