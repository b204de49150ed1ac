package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one gzip member (RFC 1952) holding deflate data (RFC 1951) from the source.
 * The header is checked when the stream is made; the data is inflated on the first read.
 * Reads exactly the member's bytes from the source, nothing after it.
 */
public final class GzipInputStream extends InputStream {

	private static final int[] LEN_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
		35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
	private static final int[] LEN_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
		3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
	private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
		257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
	private static final int[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
		7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
	private static final int[] CL_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

	private InputStream source;
	private int bitBuf;
	private int bitCount;

	private byte[] out;
	private int outLen;
	private int pos;
	private boolean inflated;

	public GzipInputStream(InputStream source) throws IOException {
		this.source = source;
		if (nextByte() != 0x1f || nextByte() != 0x8b || nextByte() != 8) {
			throw new IOException("Not gzip");
		}
		int flags = nextByte();
		for (int i = 0; i < 6; i++) {
			nextByte();
		}
		if ((flags & 4) != 0) {
			int n = nextByte() | (nextByte() << 8);
			while (n-- > 0) {
				nextByte();
			}
		}
		if ((flags & 8) != 0) {
			while (nextByte() != 0) {
			}
		}
		if ((flags & 16) != 0) {
			while (nextByte() != 0) {
			}
		}
		if ((flags & 2) != 0) {
			nextByte();
			nextByte();
		}
	}

	public int read() throws IOException {
		inflateAll();
		return pos < outLen ? out[pos++] & 0xff : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		inflateAll();
		if (pos >= outLen) {
			return -1;
		}
		if (len > outLen - pos) {
			len = outLen - pos;
		}
		System.arraycopy(out, pos, b, off, len);
		pos += len;
		return len;
	}

	public int available() throws IOException {
		inflateAll();
		return outLen - pos;
	}

	public void close() throws IOException {
		source.close();
	}

	private int nextByte() throws IOException {
		int b = source.read();
		if (b < 0) {
			throw new IOException("Unexpected end of gzip data");
		}
		return b;
	}

	private int bits(int n) throws IOException {
		while (bitCount < n) {
			bitBuf |= nextByte() << bitCount;
			bitCount += 8;
		}
		int v = bitBuf & ((1 << n) - 1);
		bitBuf >>>= n;
		bitCount -= n;
		return v;
	}

	private void put(int b) {
		if (outLen == out.length) {
			byte[] bigger = new byte[out.length * 2];
			System.arraycopy(out, 0, bigger, 0, outLen);
			out = bigger;
		}
		out[outLen++] = (byte) b;
	}

	private void inflateAll() throws IOException {
		if (inflated) {
			return;
		}
		inflated = true;
		out = new byte[4096];
		int last;
		do {
			last = bits(1);
			int kind = bits(2);
			if (kind == 0) {
				bitBuf = 0;
				bitCount = 0;
				int len = nextByte() | (nextByte() << 8);
				nextByte();
				nextByte();
				while (len-- > 0) {
					put(nextByte());
				}
			} else if (kind == 1) {
				short[] lens = new short[288 + 30];
				for (int i = 0; i < 288; i++) {
					lens[i] = (short) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
				}
				for (int i = 0; i < 30; i++) {
					lens[288 + i] = 5;
				}
				inflateBlock(huffman(lens, 0, 288), huffman(lens, 288, 30));
			} else if (kind == 2) {
				int nlen = bits(5) + 257;
				int ndist = bits(5) + 1;
				int ncode = bits(4) + 4;
				short[] lens = new short[19];
				for (int i = 0; i < ncode; i++) {
					lens[CL_ORDER[i]] = (short) bits(3);
				}
				short[][] codeTable = huffman(lens, 0, 19);
				lens = new short[nlen + ndist];
				for (int i = 0; i < nlen + ndist;) {
					int sym = decode(codeTable);
					if (sym < 16) {
						lens[i++] = (short) sym;
						continue;
					}
					int repeat;
					short value = 0;
					if (sym == 16) {
						if (i == 0) {
							throw new IOException("Bad gzip lengths");
						}
						value = lens[i - 1];
						repeat = 3 + bits(2);
					} else if (sym == 17) {
						repeat = 3 + bits(3);
					} else {
						repeat = 11 + bits(7);
					}
					if (i + repeat > nlen + ndist) {
						throw new IOException("Bad gzip lengths");
					}
					while (repeat-- > 0) {
						lens[i++] = value;
					}
				}
				inflateBlock(huffman(lens, 0, nlen), huffman(lens, nlen, ndist));
			} else {
				throw new IOException("Bad gzip block");
			}
		} while (last == 0);
		// trailer: CRC32 and size, not checked
		for (int i = 0; i < 8; i++) {
			nextByte();
		}
	}

	private void inflateBlock(short[][] lit, short[][] dist) throws IOException {
		while (true) {
			int sym = decode(lit);
			if (sym < 256) {
				put(sym);
			} else if (sym == 256) {
				return;
			} else {
				sym -= 257;
				if (sym >= 29) {
					throw new IOException("Bad gzip length code");
				}
				int len = LEN_BASE[sym] + bits(LEN_EXTRA[sym]);
				int d = decode(dist);
				if (d >= 30) {
					throw new IOException("Bad gzip distance code");
				}
				int from = outLen - DIST_BASE[d] - bits(DIST_EXTRA[d]);
				if (from < 0) {
					throw new IOException("Bad gzip distance");
				}
				while (len-- > 0) {
					put(out[from++]);
				}
			}
		}
	}

	// Canonical Huffman table: [0] = count of codes per length, [1] = symbols in code order
	private static short[][] huffman(short[] lens, int off, int n) {
		short[] count = new short[16];
		short[] symbols = new short[n];
		short[] offs = new short[16];
		for (int i = 0; i < n; i++) {
			count[lens[off + i]]++;
		}
		count[0] = 0;
		for (int i = 1; i < 15; i++) {
			offs[i + 1] = (short) (offs[i] + count[i]);
		}
		for (int i = 0; i < n; i++) {
			if (lens[off + i] != 0) {
				symbols[offs[lens[off + i]]++] = (short) i;
			}
		}
		return new short[][] {count, symbols};
	}

	private int decode(short[][] table) throws IOException {
		int code = 0;
		int first = 0;
		int index = 0;
		for (int len = 1; len < 16; len++) {
			code |= bits(1);
			int count = table[0][len];
			if (code - count < first) {
				return table[1][index + (code - first)];
			}
			index += count;
			first += count;
			first <<= 1;
			code <<= 1;
		}
		throw new IOException("Bad gzip code");
	}
}
