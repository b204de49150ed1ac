/*
 * Chooses the camera snapshot encoding from the platform property "video.snapshot.encodings" and
 * lazily loads a capture implementation, caching both the instance and the support result.
 */
package unnamed;

import Main.MORANGE;

// Snapshot encoding detection and lookup of the capture implementation.
public final class VideoSnapshot {
	public static String snapshotEncoding,	encodingOverride;
	private static CaptureSupport cachedInstance;
	private static int supportState = -1;

	static {
		String value = System.getProperty("video.snapshot.encodings");

		// When the property lists both encodings, jpeg is chosen over png.
		if (TextUtil.indexOfIgnoreCase(value, "encoding=jpeg", 0) >= 0) {
			snapshotEncoding = "encoding=jpeg";
		} else if (TextUtil.indexOfIgnoreCase(value, "encoding=png", 0) >= 0) {
			snapshotEncoding = "encoding=png";
		}

		Tokenizer tokenizer = new Tokenizer(value, " ");

		if (tokenizer.hasMoreElements()) {
			// encodingOverride is the first space-separated token of the property.
			encodingOverride = tokenizer.nextToken();
		}
	}

	public static String getFileExtension() {
		// Falls back to "jpg" when no known encoding was found.
		return (snapshotEncoding == null || snapshotEncoding.equals("encoding=jpeg")) ? "jpg" : "png";
	}

	public static boolean isSupported() {
		if (!MORANGE.instance.cameraSupported) {
			return false;
		}

		// supportState is -1 until the first check, then stays 0 or 1; the camera check above
		// still runs on every call.
		if (supportState == -1) {
			String value = System.getProperty("video.snapshot.encodings");
			supportState = (TextUtil.isEmpty(value) || getCaptureInstance() == null) ? 0 : 1;
		}

		return supportState == 1;
	}

	public static synchronized CaptureSupport getCaptureInstance() {
		if (!MORANGE.instance.cameraSupported) {
			return null;
		}

		if (cachedInstance == null) {
			try {
				// The media classes are probed first, so the implementation is loaded only if they
				// exist.
				Class.forName("javax.microedition.media.Manager");
				Class.forName("javax.microedition.media.control.VideoControl");
				cachedInstance = (CaptureSupport)Class.forName("unnamed.bj").newInstance();
			} catch (Throwable t) {
				// A failed load leaves the cache null, so later calls try again.
				cachedInstance = null;
			}
		}

		return cachedInstance;
	}
}
