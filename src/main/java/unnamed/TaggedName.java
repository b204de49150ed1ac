/*
 * Pairs a name with an int code that packs two numbers, and checks whether a Vector holds an entry
 * with a given name.
 */
package unnamed;

import java.util.Vector;

public final class TaggedName {
	public String name;
	public int code;

	public TaggedName(String s, int n, int n2) {
		name = s;
		// The first number takes the high 16 bits and the second the low bits: (2, 5) gives
		// 131077.
		code = n << 16 | n2;
	}

	public static boolean containsName(Vector vector, String s) {
		for (int i = 0; i < vector.size(); i++) {
			if (vector.elementAt(i) instanceof TaggedName && TextUtil.equalsNonEmpty(s, ((TaggedName) vector.elementAt(i)).name)) {
				return true;
			}
		}
		return false;
	}
}
