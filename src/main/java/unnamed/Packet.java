/*
 * Represents one protocol packet held in SettingsBase slots: int 0 is the service, with 0 meaning
 * a system packet, int 1 is a value, string 0 a message and boolean 0 a flag. Reading and writing
 * share one layout: two ints, a third int written as 0 and ignored on read, then, for non-system
 * packets only, a length-prefixed UTF-8 message. Any chained next handler is written right after.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Packet
	extends SettingsBase
	implements ResponseHandler
{

	public ResponseHandler next;
	public InputStream input;

	public final byte stringCount()
	{
		return (byte) 1;
	}

	public final byte intCount()
	{
		return (byte) 2;
	}

	public final byte booleanCount()
	{
		return (byte) 1;
	}

	public final byte objectCount()
	{
		return (byte) 0;
	}

	public Packet(final InputStream stream) throws IOException
	{
		this.readFrom(stream);
	}

	public Packet()
	{
	}

	public Packet(final int value, final ResponseHandler nextHandler)
	{
		// Service 0: a system packet.
		this.putInt((byte) 0, 0);
		this.putInt((byte) 1, value);
		this.next = nextHandler;
	}

	public final boolean isSystem()
	{
		return this.getInt((byte) 0) == 0;
	}

	public final int getValue()
	{
		// Non-system packets report -1 here.
		return this.getInt((byte) 0) == 0 ? this.getInt((byte) 1) : - 1;
	}

	private void readFrom(final InputStream stream) throws IOException
	{
		this.input = stream;
		this.putInt((byte) 0, StreamUtil.readIntFromStream(stream));
		this.putInt((byte) 1, StreamUtil.readIntFromStream(stream));
		StreamUtil.readIntFromStream(stream);
		String message = "";
		if (this.getInt((byte) 0) != 0)
		{
			if (! TextUtil.isEmpty(message = TextUtil.decodeUtf8(StreamUtil.readByteLengthBytes(stream))))
			{
				// A leading dash and a trailing dot are stripped, and the dot also sets boolean 0;
				// e.g. "-Done." becomes "Done" with the flag set.
				if (message.startsWith("-"))
				{
					message = message.substring(1);
				}
				if (message.endsWith("."))
				{
					message = message.substring(0, message.length() - 1);
					this.putBoolean((byte) 0, true);
				}
			}
			if (! TextUtil.isEmpty(message))
			{
				MORANGE.logMessage(new StringBuffer().append("M: ").append(message).toString());
			}
			this.putString((byte) 0, message);
		}
	}

	public final void writeTo(final OutputStream stream) throws IOException
	{
		StreamUtil.writeInt(stream, this.getInt((byte) 0));
		StreamUtil.writeInt(stream, this.getInt((byte) 1));
		StreamUtil.writeInt(stream, 0);
		if (this.getInt((byte) 0) != 0)
		{
			StreamUtil.writeByteLengthBytes(stream, TextUtil.toUtf8Bytes(TextUtil.nullToEmpty(this.getString((byte) 0))));
		}
		// next writes into the same stream, so toBytes returns this packet and every chained
		// handler as one buffer.
		if (this.next != null)
		{
			this.next.writeTo(stream);
		}
	}

	// Returns null if serialization fails.
	public final byte[] toBytes()
	{
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try
		{
			this.writeTo(buffer);
			return StreamUtil.toByteArrayAndClose(buffer);
		}
		catch (final Exception error)
		{
			MORANGE.logMessage(new StringBuffer().append("MPTB: ").append(error).toString());
			return null;
		}
	}
}
