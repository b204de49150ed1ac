package unnamed;

import java.util.Vector;

/**
 * A file chunk request of a page script (web requests 12 upload and 14 download).
 * The sender waits on lock; the reply fills status, code and data and wakes it.
 */
public final class PendingRequest {
	public String url;
	public Vector params;
	public Object lock;
	public byte status;
	// 0 = ok; stays -1 until a download reply arrives
	public int code = -1;
	public byte[] data;
	// the size of the whole file (reply 14)
	public int total;

	public PendingRequest(String url, Vector params, Object lock) {
		this.url = url;
		this.params = params;
		this.lock = lock;
	}
}
