/*
 * Converts encoded image bytes into an Image. Data starting with the PNG signature goes only to
 * the platform decoder; other data tries the platform decoder first and then ImageDecoder, with
 * failures logged and answered by ImageCache.placeholder instead of null.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
	private static final byte[] PNG_SIGNATURE = {(byte) 0x89, (byte) 0x50, (byte) 0x4e, (byte) 0x47, (byte) 0x0d, (byte) 0x0a, (byte) 0x1a, (byte) 0x0a};

	public static boolean isPng(byte[] data, int offset) {
		return (TextUtil.bytesMatchAt(data, PNG_SIGNATURE, offset));
	}
	
	private static Image decodeImage(byte[] data, int offset, int length, ProgressListener progressListener) {
		Image image;
		ImageDecoder decoder;
		image = null;
		try {
			// Collects garbage before the decode; an OutOfMemoryError triggers a second collection
			// before logging.
			System.gc();
			decoder = new ImageDecoder();
			if (progressListener != null) {
				decoder.progressListener = progressListener;
			}
			image = decoder.decode(new ByteArrayInputStream(data, offset, length), -1);
		}
		catch (Throwable t) {
			if (t instanceof OutOfMemoryError) {
				System.gc();
			}
			MORANGE.logMessage("ICCI: " + t);
		}
		// A null from ImageDecoder or a caught throwable both leave image null, so the placeholder
		// is returned.
		if (image == null) {
			image = ImageCache.placeholder;
		}
		return image;
	}

	public static Image createImage(byte[] data) {
		if (data == null) {
			return ImageCache.placeholder;
		}
		return createImage(data, 0, data.length);
	}
	
	public static Image createImage(byte[] data, int offset, int length) {
                // PNG input gets no ImageDecoder retry: a platform failure returns the placeholder
                // at once.
                if (isPng(data, offset)) {
                    try {
			return Image.createImage(data, offset, length);
                    }
                    catch (Exception e) {
                        return ImageCache.placeholder;
                    }
		}
		return createImageDefault(data, offset, length);
	}

	public static Image createImageDefault(byte[] data, int offset, int length) {
		return createImageFallback(data, offset, length, null);
	}
	
	/**
	 * The progress listener reaches only the ImageDecoder fallback, not the platform decode.
	 */
	public static Image createImageFallback(byte[] data, int offset, int length, ProgressListener progressListener) {
		try {
			return Image.createImage(data, offset, length);
		}
		catch (Throwable t) {
			try {
				MORANGE.logMessage("CIFJ1: " + t);
				return decodeImage(data, offset, length, progressListener);
			}
			catch (Throwable t2) {
				MORANGE.logMessage("CIFJ2: " + t2);
				return ImageCache.placeholder;
			}
		}
	}
}
