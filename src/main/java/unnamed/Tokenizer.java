package unnamed;

/**
 * A java.util.StringTokenizer for CLDC: splits a string at any of the
 * delimiter characters, skipping empty tokens.
 */
public final class Tokenizer {

	private final String text;
	private final String delims;
	private int pos;

	public Tokenizer(String s, String delims) {
		this.text = s == null ? "" : s;
		this.delims = delims;
	}

	private int skipDelims(int i) {
		while (i < text.length() && delims.indexOf(text.charAt(i)) >= 0) {
			i++;
		}
		return i;
	}

	public boolean hasMoreTokens() {
		return skipDelims(pos) < text.length();
	}

	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

	public String nextToken() {
		int start = skipDelims(pos);
		if (start >= text.length()) {
			throw new java.util.NoSuchElementException();
		}
		int end = start;
		while (end < text.length() && delims.indexOf(text.charAt(end)) < 0) {
			end++;
		}
		pos = end;
		return text.substring(start, end);
	}

	public int countTokens() {
		int count = 0;
		int i = skipDelims(pos);
		while (i < text.length()) {
			count++;
			while (i < text.length() && delims.indexOf(text.charAt(i)) < 0) {
				i++;
			}
			i = skipDelims(i);
		}
		return count;
	}
}
