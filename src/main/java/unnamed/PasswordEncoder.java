package unnamed;

/**
 * MD5 digest (RFC 1321) of the UTF-8 bytes of a string, in plain CLDC Java.
 * encode gives the 16-byte digest, encodeString its 32 lowercase hex digits.
 */
public final class PasswordEncoder {

	private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
	private static final int[] K = new int[64];

	static {
		for (int i = 0; i < 64; i++) {
			K[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
		}
	}

	public byte[] encode(String s) {
		byte[] msg = TextUtil.toUtf8Bytes(s == null ? "" : s);
		int blocks = (msg.length + 8) / 64 + 1;
		byte[] buf = new byte[blocks * 64];
		System.arraycopy(msg, 0, buf, 0, msg.length);
		buf[msg.length] = (byte) 0x80;
		long bits = (long) msg.length * 8;
		for (int i = 0; i < 8; i++) {
			buf[buf.length - 8 + i] = (byte) (bits >>> (8 * i));
		}
		int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
		int[] w = new int[16];
		for (int blk = 0; blk < blocks; blk++) {
			for (int i = 0; i < 16; i++) {
				int p = blk * 64 + i * 4;
				w[i] = (buf[p] & 0xff) | ((buf[p + 1] & 0xff) << 8) | ((buf[p + 2] & 0xff) << 16) | ((buf[p + 3] & 0xff) << 24);
			}
			int a = a0, b = b0, c = c0, d = d0;
			for (int i = 0; i < 64; i++) {
				int f, g;
				if (i < 16) {
					f = (b & c) | (~b & d);
					g = i;
				} else if (i < 32) {
					f = (d & b) | (~d & c);
					g = (5 * i + 1) & 15;
				} else if (i < 48) {
					f = b ^ c ^ d;
					g = (3 * i + 5) & 15;
				} else {
					f = c ^ (b | ~d);
					g = (7 * i) & 15;
				}
				int t = a + f + K[i] + w[g];
				int r = SHIFTS[(i >> 4) * 4 + (i & 3)];
				a = d;
				d = c;
				c = b;
				b = b + ((t << r) | (t >>> (32 - r)));
			}
			a0 += a;
			b0 += b;
			c0 += c;
			d0 += d;
		}
		byte[] out = new byte[16];
		int[] h = {a0, b0, c0, d0};
		for (int i = 0; i < 16; i++) {
			out[i] = (byte) (h[i >> 2] >>> (8 * (i & 3)));
		}
		return out;
	}

	public String encodeString(String s) {
		byte[] digest = encode(s);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			sb.append("0123456789abcdef".charAt((digest[i] >> 4) & 15));
			sb.append("0123456789abcdef".charAt(digest[i] & 15));
		}
		return sb.toString();
	}
}
