package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Ordered JSON object. entries keeps {key, value} pairs in insertion order, and entriesByKey maps
 * keys to the same arrays. Unkeyed entries from add, insertAt or setAt exist only in entries.
 */
public final class JsonObject {

	private Vector entries = new Vector();
	private Hashtable entriesByKey = new Hashtable();

	/** Creates an empty object without any entries. */
	public JsonObject() {}

	public final int size() {
		return entries.size();
	}
	
	public final boolean containsKey(String key) {
		if (key == null) {
			return false;
		}
		return entriesByKey.containsKey(key);
	}

	/**
	 * This returns the stored pair itself, so writing item[1] changes the object.
	 */
	public final Object[] getByKey(String key) {
		return (Object[]) entriesByKey.get(key);
	}

	public final Object[] getAt(int index) {
		if (index < 0 || index >= entries.size()) {
			return null;
		}
		return (Object[]) entries.elementAt(index);
	}

	/** Returns 1 for a string value, 2 for an integer, 3 for a nested object and 0 otherwise. */
	public static byte valueTypeOf(Object[] item) {
		if (item == null || item[1] == null) return 0;
		if (item[1] instanceof String)       return 1;
		if (item[1] instanceof Integer)      return 2;
		if (item[1] instanceof JsonObject)   return 3;
		return 0;
	}
	
	/**
	 * Adds an element to the object or changes its value if it already exists.
	 * @param key The name of the element, a string value or null.
	 * @param value An Integer, String or JsonObject value, or null.
	 */
	public final void put(String key, Object value) {
		if (key == null) {
			return;
		}
		synchronized (this) {
			Object[] item = (Object[]) entriesByKey.get(key);
			if (item == null) {
				item = new Object[] { key, value };
				entriesByKey.put(key, item);
				entries.addElement(item);
			} else {
				// An existing key keeps its position and only its value is replaced.
				item[1] = value;
			}
		}
	}

	public final void setAt(int index, Object value) {
		// the replaced entry's key no longer names an entry
		Object[] item = getAt(index);
		if (item != null && item[0] != null) {
			entriesByKey.remove(item[0]);
		}
		// This still throws for an out-of-range index, because getAt's null only skips the key
		// removal.
		entries.setElementAt(new Object[] { null, value }, index);
	}
	
	public final void add(Object value) {
		entries.addElement(new Object[] { null, value });
	}

	public final void insertAt(int index, Object value) {
		entries.insertElementAt(new Object[] { null, value }, index);
	}
	
	public final void removeAt(int index) {
		synchronized (this) {
			if (index >= 0 && index < entries.size()) {
				Object[] item = (Object[]) entries.elementAt(index);
				if (item != null && item[0] != null) {
					entriesByKey.remove(item[0]);
				}
			}
		}
		entries.removeElementAt(index);
	}
	
	/**
	 * Removes an element from the object.
	 * @param key The name of the element, a string value or null.
	 */
	public final void removeByKey(String key) {
		if (key != null) {
			synchronized (this) {
				// An absent key yields null, which matches no entry, so nothing changes.
				entries.removeElement(entriesByKey.remove(key));
			}
		}
	}
	
	public final String toString() {
		StringBuffer out = new StringBuffer();
		writeTo(out);
		return out.toString();
	}
	
	private static String escape(String input) {
		// Only the double quote is escaped.
		return TextUtil.replaceAll(input, "\"", "\\\"");
	}
	
	private static String unescape(String input) {
		return TextUtil.replaceAll(input, "\\\"", "\"");
	}
	
	private void writeTo(StringBuffer out) {
		out.append('{');
		synchronized (this) {
			for (int i = 0; i < entries.size(); i++) {
				Object[] item = (Object[]) entries.elementAt(i);
				if (item[0] != null) {
					out.append('"').append(escape((String) item[0])).append('"');
				}
				out.append(':');
				if (item[1] instanceof Integer) {
					out.append(item[1]);
				} else if (item[1] instanceof String) {
					out.append('"').append(escape((String) item[1])).append('"');
				} else if (item[1] instanceof JsonObject) {
					((JsonObject) item[1]).writeTo(out);
				}
				out.append(',');
			}
		}
		// This drops the trailing comma; the length check keeps a lone '{' intact. For example,
		// {"a":1, becomes {"a":1.
		if (out.length() > 1 && out.charAt(out.length() - 1) == ',') {
			out.deleteCharAt(out.length() - 1);
		}
		out.append('}');
	}

	/** Creates a JSON object from the contents of a string. */
	public JsonObject(String input) {
		this(input, null);
	}
	
	private static int skipUntil(String input, int at, String endTokens) {
		for(;;) {
			if (at >= input.length()) break;
			if (endTokens.indexOf(input.charAt(at)) >= 0) break;
			at++;
		}
		return at;
	}
	
	private static int skipSpaces(String input, int at) {
		for(;;) {
			if (at >= input.length()) break;
			if (" \t".indexOf(input.charAt(at)) < 0) break;
			at++;
		}
		return at;
	}

	private static boolean isCharAt(String input, int at, String chars) {
		if (at >= input.length() || chars.indexOf(input.charAt(at)) < 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * This returns the index of the closing quote and skips quotes preceded by a backslash. It
	 * returns input.length() when there is no opening or closing quote.
	 */
	private int scanString(String input, int at) {
		at = skipSpaces(input, at);
		if (!isCharAt(input, at,"\"")) {
			return input.length();
		}
		for (;;) {
			if (at < 0) break;
			at = input.indexOf('"', at + 1);
			// at is at least one past the opening quote, so at - 1 is in range.
			if (at >= 0 && input.charAt(at - 1) != '\\') break;
		}
		if (at < 0) {
			at = input.length();
		}
		return at;
	}

	private int parseMember(String input, int at) {
		String key = null;
		Object value = null;
		
		at = skipSpaces(input, at);
		// A member may start with ':' and no name, which is the form written for unkeyed entries.
		if (!isCharAt(input, at,":\"")) {
			return input.length();
		}
		if (input.charAt(at) == '\"') {
			int to = scanString(input, at);
			key = new String(unescape(input.substring(at+1, to)));
			at = to + 1;
		}

		// separator
		at = skipSpaces(input, at);
		if (!isCharAt(input, at,":")) {
			return input.length();
		}
		at++;
		if (at >= input.length()) {
			return input.length();
		}

		// parse value
		char ch = input.charAt(at);
		if (ch == '\"') {
			// parse string
			int to = scanString(input, at);
			value = new String(unescape(input.substring(at+1, to)));
			at = skipUntil(input, to + 1, ",}");
		} else if (ch == '-' || (ch >= '0' && ch <= '9')) {
			// parse number
			int to = skipUntil(input, at, ",}");
			try {
				// Fractions, exponents and values beyond int range fail here. They are logged and
				// the entry is dropped.
				value = Integer.valueOf(input.substring(at, to).trim());
			} catch(Exception e) {
				MORANGE.logMessage("Array: " + e + " " + input.substring(at, to));
			}
			at = to;
		} else if (ch == '{') {
			// parse child object
			int[] consumed = new int[1];
			value = new JsonObject(input.substring(at), consumed);
			// consumed is counted from the child's '{'. For example, at=5 with child "{}" gives
			// consumed=2 and at=7.
			at += consumed[0];
		} else {
			// unknown value
			at = skipUntil(input, at, ",}");
		}
		
		// Null values and unrecognised literals are not stored. A repeated key keeps the later
		// value, which moves to the end.
		if (value != null) {
			Object[] item = new Object[] { key, value };
			if (key != null) {
				Object old = entriesByKey.get(key);
				if (old != null) {
					entries.removeElement(old);
				}
				entriesByKey.put(key, item);
			}
			entries.addElement(item);
		}
		return at;
	}
	
	/**
	 * consumed receives the count through the matching '}'. It is left untouched when no closing
	 * brace is found.
	 */
	private JsonObject(String input, int[] consumed) {
		if (!TextUtil.isEmpty(input)) {
			int at = skipSpaces(input, 0);
			if (isCharAt(input, at,"{")) {
				at = skipSpaces(input, at + 1);
				// empty?
				if (isCharAt(input, at,"}")) {
					if (consumed != null) {
						consumed[0] = at + 1;
					}
					return;
				}
				// parse members
				while (at < input.length()) {
					at = parseMember(input, at);
					at = skipSpaces(input, at);
					if (at >= input.length()) break;
					
					char ch = input.charAt(at);
					// Any other character makes the next parseMember return input.length(), which
					// ends the loop.
					switch(ch) {
					case '}':
						if (consumed != null) {
							consumed[0] = at + 1;
						}
						at = input.length();
						break;
					case ',':
						at++;
						break;
					}
				}
			}
		}
	}

	public static String getStringValue(Object[] item) {
		if (item == null) {
			return null;
		} else if (item[1] instanceof String) {
			return (String) item[1];
		} else {
			return null;
		}
	}
}
