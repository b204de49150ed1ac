package unnamed;

import java.util.Vector;

/**
 * One image of a page to fetch with web request 9: its address and the size
 * the page wants it in (value: u16 width, u16 height; empty when not given).
 */
public final class ImageRequest {
	public String url;
	public byte[] value;

	public ImageRequest(String url, int width, int height) {
		this.url = url;
		if (width > 0 || height > 0) {
			value = new byte[]{(byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height};
		} else {
			value = new byte[0];
		}
	}

	public static boolean contains(Vector requests, String url) {
		synchronized (requests) {
			for (int i = 0; i < requests.size(); ++i) {
				Object request = requests.elementAt(i);
				if (request instanceof ImageRequest && TextUtil.equalsNonEmpty(((ImageRequest) request).url, url)) {
					return true;
				}
			}
			return false;
		}
	}
}
