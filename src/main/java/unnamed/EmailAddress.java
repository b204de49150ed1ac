/*
 * Holds an email address in string slot 0 and an optional display name in slot 1 of the inherited
 * string storage. The stream constructor reads both as byte-length-prefixed UTF-8 fields, address
 * first, and writeTo writes them in that same order, so one can read back what the other wrote.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

public final class EmailAddress extends SettingsBase {
    
    public final byte stringCount() {
        return 2;
    }
    
    public EmailAddress() {
    }
    
    public EmailAddress(final String s, final String s2) {
        this.putString((byte)0, s);
        this.putString((byte)1, s2);
    }
    
    public EmailAddress(final InputStream inputStream) {
        this.readFrom(inputStream);
    }
    
    public final String describe() {
        final StringBuffer sb = new StringBuffer();
        if (!TextUtil.isEmpty(this.getString((byte)1))) {
            sb.append(this.getString((byte)1));
        }
        // With name "Ann" and address "a@b" this gives "Ann<a@b>", with no space; without a name
        // it gives "<a@b>".
        sb.append("<").append(this.getString((byte)0)).append(">");
        return sb.toString();
    }
    
    public final boolean isEmpty() {
        // Only the address slot decides emptiness, so a name without an address still counts as
        // empty.
        return TextUtil.isEmpty(this.getString((byte)0));
    }
    
    private void readFrom(final InputStream is) {
        try {
			this.putString((byte)0, TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(is)));
			this.putString((byte)1, TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(is)));
        }
        catch (Exception ex) {
            // The error is logged, not rethrown, so a truncated stream leaves the address only, or
            // neither field, set.
            MORANGE.logMessage("EmailAddress.fromBytes: " + ex);
        }
    }
    
    public static void writeEmpty(final OutputStream os) {
        try {
            os.write(0);
            os.write(0);
        }
        catch (Exception ex) {
            MORANGE.logMessage("EmailAddress.emptyToBytes: " + ex);
        }
    }
    
    public final void writeTo(final OutputStream os) {
        try {
            StreamUtil.writeByteLengthBytes(os, TextUtil.toUtf8Bytes(this.getString((byte)0)));
            StreamUtil.writeByteLengthBytes(os, TextUtil.toUtf8Bytes(this.getString((byte)1)));
        }
        catch (Exception ex) {
            MORANGE.logMessage("EmailAddress.toBytes: " + ex);
        }
    }
}
