/*
 * Static string, byte and text-drawing helpers shared across the app. Most checks treat null and
 * "" alike through isEmpty, and the comparison helpers report no match when either side is empty.
 * Two values are fixed at class load. The first is language, read from the LANG application
 * property with "en" as the fallback and consulted by pluralize. The second is ellipsisWidth,
 * measured with ImageCache.font, which findWrapIndex and drawTruncated use to leave room for the
 * "..." marker.
 */
package unnamed;

import Main.MORANGE;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {
    public static String language = orDefault(MORANGE.instance.getAppProperty("LANG"), "en");
    public static final int ellipsisWidth = ImageCache.font.stringWidth("...");

    public static boolean bytesMatch(byte[] data, byte[] magic) {
        return bytesMatchAt(data, magic, 0);
    }

    /**
     * Returns false when either array is null or magic would run past the end of data, so the loop
     * never indexes out of range. For example, data of length 4, magic of length 2 and offset 3
     * give 5 > 4, which fails.
     */
    public static boolean bytesMatchAt(byte[] data, byte[] magic, int offset) {
        if (data == null || magic == null || offset + magic.length > data.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if (data[i + offset] != magic[i]) {
                return false;
            }
        }
        return true;
    }

    public static String decodeUtf8(byte[] bytes) {
        return bytes == null ? "" : decodeUtf8Range(bytes, 0, bytes.length);
    }

    /**
     * If decoding as UTF-8 throws, the same bytes are decoded with the platform default charset.
     * The length passes through StreamUtil.ensureMemory before either decode.
     */
    public static String decodeUtf8Range(byte[] bytes, int offset, int length) {
        if (bytes == null) return "";
        String result;
        try {
            result = new String(bytes, offset, StreamUtil.ensureMemory(length), "UTF-8");
        } catch (Exception ex) {
            result = new String(bytes, offset, StreamUtil.ensureMemory(length));
        }
        return result;
    }

    public static byte[] toUtf8Bytes(String str) {
        return getBytesOrDefault(str, "UTF-8");
    }

    /**
     * Falls back to the platform default charset when enc is not supported.
     */
    private static byte[] getBytesOrDefault(String str, String enc) {
        byte[] converted = null;
        try {
            converted = str.getBytes(enc);
        } catch (UnsupportedEncodingException ex) {
            converted = str.getBytes();
        }
        return converted;
    }

    public static boolean isEmpty(String s) {
        return s == null || "".equals(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String orDefault(String value, String value2) {
        return isEmpty(value) ? value2 : value;
    }

    /**
     * Adds an "s" only when the language is "en" and size is above 1, so 0 and 1 keep the noun as
     * given. For example, ("file", 3) gives "files".
     */
    public static String pluralize(String noun, int size) {
        if (!"en".equals(language)) return noun;

        if (size > 1) {
            return new StringBuffer().append(noun).append("s").toString();
        }
        return noun;
    }

    /**
     * Strips one leading # and parses the rest in the given radix. Any exception, including one
     * from a null string or bad digits, yields defaultVal. For example, ("#ff", 16, 0) gives 255.
     */
    public static int parseIntOr(String hex, int radix, int defaultVal) {
        try {
            if (hex.startsWith("#")) {
                hex = hex.substring(1);
            }
            return Integer.parseInt(hex, radix);
        } catch (Exception ex) {
            return defaultVal;
        }
    }

    /**
     * Each element except the last is followed by delim, null elements in that part are skipped
     * entirely, and a null last element adds nothing. For example, ["a", null, "b"] with "," gives
     * "a,b".
     */
    public static String join(Vector v, String delim) {
        if (v == null || v.isEmpty()) return "";
        StringBuffer result = new StringBuffer();
        int lastIndex = v.size() - 1;
        for (int i = 0; i < lastIndex; ++i) {
            String e = (String) v.elementAt(i);
            if (e != null) {
                result.append(e).append(delim);
            }
        }
        result.append(nullToEmpty((String) v.elementAt(lastIndex)));
        return result.toString();
    }

    /**
     * Counts the tokens first to size the array, then fills it in order.
     */
    public static String[] split(String s, String delim) {
        Tokenizer st = new Tokenizer(s, delim);
        String a[] = new String[st.countTokens()];
        for (int i = 0; i < a.length; ++i) {
            a[i] = st.nextToken();
        }
        return a;
    }

    /**
     * Returns end when the whole range fits within maxWidth. Otherwise it adds character widths
     * onto ellipsisWidth and returns the first index whose character pushes the total over
     * maxWidth, so the text before that index plus "..." fits. With ellipsisWidth 9, maxWidth 30
     * and 6-pixel characters, the totals run 15, 21, 27, 33, so start + 3 is returned.
     */
    public static int findWrapIndex(String parts, int start, int end, Font font, int maxWidth) {
        if (!isEmpty(parts) && font.substringWidth(parts, start, end - start) > maxWidth) {
            int currWidth = ellipsisWidth;
            for (int i = start; i < end; ++i) {
                currWidth += font.charWidth(parts.charAt(i));
                if (currWidth > maxWidth) {
                    return i;
                }
            }

        }
        return end;
    }

    /**
     * Draws the part of the range that fits, then draws "..." only if the text was cut short. When
     * bit 8 of mode is set, the ellipsis goes ellipsisWidth to the left of x; otherwise it goes
     * right after the drawn text. Its y is offset by ImageCache.textOffset.
     */
    public static void drawTruncated(String parts, int offset, int end, int maxWidth, Graphics g, int x, int y, int mode) {
        if (isEmpty(parts)) return;
        Font f = g.getFont();
        int wrapIndex = findWrapIndex(parts, offset, end, f, maxWidth);
        TextRange.drawTextRange(g, parts, offset, wrapIndex - offset, maxWidth, x, y, -1, -1, -1, -1, mode);

        int ellipsisX = (mode & 8) != 0 ? x - ellipsisWidth : x + g.getFont().substringWidth(parts, offset, wrapIndex - offset);

        if (wrapIndex < end) {
            g.drawString("...", ellipsisX, y + ImageCache.textOffset, 0);
        }
    }

    /**
     * Treats null as "" and compares lower-cased characters one by one. When one string is a
     * prefix of the other, the shorter one sorts first. For example, ("abc", "ABd") returns 'c' -
     * 'd' = -1, and ("ab", "ABC") returns 2 - 3 = -1.
     */
    public static int compareIgnoreCase(String a, String b) {
        a = nullToEmpty(a);
        b = nullToEmpty(b);
        int minLen = Math.min(a.length(), b.length());
        for (int i = 0; i < minLen; ++i) {
            int diff = Character.toLowerCase(a.charAt(i)) - Character.toLowerCase(b.charAt(i));
            if (diff != 0) {
                return diff;
            }
        }
        return a.length() - b.length();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return compareIgnoreCase(a, b) == 0;
    }

    /**
     * A null or empty value on either side is never equal, even to another empty value.
     */
    public static boolean equalsOptionalCase(String a, String b, boolean ignoreCase) {
        return !(isEmpty(a) || isEmpty(b)) && (ignoreCase ? equalsIgnoreCase(a, b) : a.equals(b));
    }

    public static boolean equalsNonEmpty(String a, String b) {
        return equalsOptionalCase(a, b, false);
    }

    public static boolean endsWithIgnoreCase(String a, String b) {
        return !(isEmpty(a) || isEmpty(b)) && a.length() >= b.length() && a.regionMatches(true, a.length() - b.length(), b, 0, b.length());
    }

    public static boolean startsWithIgnoreCase(String a, String b) {
        return !(isEmpty(a) || isEmpty(b)) && a.length() >= b.length() && a.regionMatches(true, 0, b, 0, b.length());
    }

    /**
     * Returns 0 when b is empty and -1 when only a is empty. Otherwise it returns the first index
     * from i where b matches ignoring case, or -1 if there is none. For example, ("Hello", "LL",
     * 0) returns 2.
     */
    public static int indexOfIgnoreCase(String a, String b, int i) {
        if (isEmpty(a)) return isEmpty(b) ? 0 : -1;

        if (isEmpty(b)) return 0;

        if (a.length() < b.length()) return -1;

        for (; i < a.length(); ++i) {
            if (a.regionMatches(true, i, b, 0, b.length())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The suffix is cut off only when it matches ignoring case and neither string is empty. For
     * example, ("photo.JPG", ".jpg") gives "photo".
     */
    public static String removeSuffix(String lower, String suffix) {
        if (endsWithIgnoreCase(lower, suffix)) {
            lower = lower.substring(0, lower.length() - suffix.length());
        }
        return lower;
    }

    public static String repeatChar(char ch, int n) {
        StringBuffer buf = new StringBuffer(n);
        for (int i = 0; i < n; ++i) {
            buf.append(ch);
        }
        return buf.toString();
    }

    /**
     * Returns 0 for an empty array.
     */
    public static int maxWidth(String[] values, Font font) {
        int width = 0;
        for (int i = 0; i < values.length; ++i) {
            int len;
            if ((len = font.stringWidth(values[i])) > width) {
                width = len;
            }
        }
        return width;
    }

    /**
     * Each pass rebuilds the string and resumes the search just past the inserted replacement, so
     * a replacement that contains the needle is not rescanned. For example, ("aa", "a", "ab")
     * gives "abab".
     */
    public static String replaceAll(String input, String needle, String replace) {
        if (needle == null || replace == null) {
            return input;
        }
        int start = input.indexOf(needle);
        while (start >= 0) {
            StringBuffer r = new StringBuffer();
            r.append(input.substring(0, start)).append(replace).append(input.substring(start + needle.length()));
            input = r.toString();
            start = input.indexOf(needle, start + replace.length());
        }
        return input;
    }

    /**
     * Keeps only the characters that occur in chars, in their original order.
     */
    public static String retainChars(String attr, String chars) {
        StringBuffer cleaned = new StringBuffer();
        for (int i = 0; i < attr.length(); ++i) {
            if (chars.indexOf(attr.charAt(i)) >= 0) {
                cleaned.append(attr.charAt(i));
            }
        }
        return cleaned.toString();
    }

    /**
     * An empty string counts as all digits and returns true.
     */
    public static boolean isDigits(String attr) {
        for (int i = 0; i < attr.length(); ++i) {
            if (!Character.isDigit(attr.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String urlEncode(String s) {
        return urlEncodeWith(s, "UTF-8");
    }

    public static String urlEncodeWith(String s, String enc) {
        StringBuffer sb = new StringBuffer();
        urlEncodeTo(s, enc, sb);
        return sb.toString();
    }

    /**
     * Letters, digits and -_.~ pass through unchanged. Characters 0 to 15 get a zero-padded
     * escape, such as %0a for a newline. Characters from 127 up are converted to bytes in enc and
     * each byte is escaped, so é in UTF-8 becomes %c3%a9. Every other character becomes % plus its
     * hex code, so a space becomes %20. Hex digits are lower case.
     */
    public static StringBuffer urlEncodeTo(String s, String enc, StringBuffer sb) {
        final String ALWAYS_SAFE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.~";
        final String UNSAFE = " +'\"<>#%{}\\^[]?&!*;:$,/@`";
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ALWAYS_SAFE.indexOf(ch) >= 0) {
                sb.append(ch);
            } else if (ch >= 0 && ch < 16) {
                sb.append("%").append('0').append(Integer.toHexString((char) ch));
            } else if (ch >= 127 && UNSAFE.indexOf(ch) < 0) {
                byte bytes[] = getBytesOrDefault(String.valueOf(ch), enc);
                for (int j = 0; j < bytes.length; ++j) {
                    sb.append("%").append(Integer.toHexString(bytes[j] & 0xff));
                }
            } else {
                sb.append("%").append(Integer.toHexString((char) ch));
            }
        }
        return sb;
    }

    public static void parseParams(String params, Hashtable ht, String delim) {
        parseParamsWith(params, ht, delim, false);
    }

    /**
     * Each token is split at its first =. A token with no = or with nothing after it is skipped,
     * and a later key overwrites an earlier one in ht. With toUpper set, "lang=en" stores LANG ->
     * en.
     */
    public static void parseParamsWith(String params, Hashtable ht, String delim, boolean toUpper) {
        Tokenizer st = new Tokenizer(params, delim);
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int delimPos = pair.indexOf('=');
            if (delimPos >= 0 && delimPos != (pair.length() - 1)) {
                String key = pair.substring(0, delimPos);
                if (toUpper) {
                    key = key.toUpperCase();
                }
                ht.put(key, pair.substring(delimPos + 1));
            }
        }
    }

    /**
     * Returns null when a is null or holds only null or empty strings.
     */
    public static String firstNonEmpty(String[] a) {
        if (a == null) return null;
        for (int i = 0; i < a.length; ++i) {
            if (!isEmpty(a[i])) {
                return a[i];
            }
        }
        return null;
    }

    /**
     * A null array is ignored, and each slot of any other array becomes "" rather than null.
     */
    public static void clearArray(String[] v) {
        if (v == null) return;
        for (int i = 0; i < v.length; ++i) {
            v[i] = "";
        }
    }
}
