/*
 * Reads and writes an email body as two int settings at slots 0 and 1 followed by UTF-8 text, in
 * the same order in both directions. writeEmpty writes three zero ints in place of a body. Stream
 * errors are logged, not thrown, so a failed read leaves any remaining fields unset.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

public final class EmailBody extends SettingsBase
{
	public String text;

	public final byte intCount() { return(2); }

	public EmailBody() { }

	public EmailBody(InputStream input) { readFields(input); }
	
	private void readFields(InputStream input)
	{
		try
		{
			putInt((byte) 0, StreamUtil.readIntFromStream(input));
			putInt((byte) 1, StreamUtil.readIntFromStream(input));
			// Text is read last, after both ints, matching the order writeTo uses.
			text = TextUtil.decodeUtf8(StreamUtil.readIntLengthBytes(input));
		} catch (Exception e) { MORANGE.logMessage("EmailBody.fromBytes: " + e); }
	}
	
	public static void writeEmpty(OutputStream output)
	{
		try
		{
			StreamUtil.writeInt(output, 0);
			StreamUtil.writeInt(output, 0);
			StreamUtil.writeInt(output, 0);
		}
		catch (Exception e) { MORANGE.logMessage("EmailBody.emptyToBytes: " + e); }
	}
	
	public final void writeTo(OutputStream output)
	{
		try
		{
			StreamUtil.writeInt(output, getInt((byte) 0));
			StreamUtil.writeInt(output, getInt((byte) 1));
			StreamUtil.writeBytes(output, TextUtil.toUtf8Bytes(text));
		} catch (Exception e) { MORANGE.logMessage("EmailBody.toBytes: " + e); }
	}
}
