/*
 * Wraps an output stream and counts every byte written. For socket connections it splits array
 * writes into chunks the size of the socket send buffer and flushes after each chunk. close only
 * flushes the target; closeTarget is the one method here that closes the wrapped stream.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

public final class ChunkedOutputStream extends OutputStream
{
	public OutputStream target;
	public int bytesWritten;
	/**
	 * Zero means no chunking; only the constructor sets it, and only for socket connections.
	 */
	public int chunkSize;

	public ChunkedOutputStream(final OutputStream target, final Connection connection, final byte connectionType) throws IOException
	{
		this.target = target;
		this.bytesWritten = 0;
		if (connectionType != SyncConnection.CHTYPE_SOCKET || !(connection instanceof SocketConnection))
		{
			return;
		}
		final int socketOption = ((SocketConnection) connection).getSocketOption(SocketConnection.SNDBUF);
		MORANGE.logMessage(new StringBuffer().append("SNDBUF: ").append(socketOption).toString());
		// When the platform reports no positive SNDBUF value, 1400 bytes is used.
		this.chunkSize = ((socketOption > 0) ? socketOption : 1400);
		MORANGE.logMessage(new StringBuffer().append("TCPBuf: ").append(this.chunkSize).toString());
	}

	public final void write(final int n) throws IOException
	{
		this.target.write(n);
		++this.bytesWritten;
	}

	public final void write(final byte[] array) throws IOException
	{
		this.write(array, 0, array.length);
	}

	public final void write(final byte[] array, final int offset, final int length) throws IOException
	{
		if (this.chunkSize > 0)
		{
			int n2 = 0;
			while (n2 < length)
			{
				// Example: length 3000 with chunkSize 1400 gives writes of 1400, 1400 and 200,
				// each followed by a flush.
				final int min = Math.min(length - n2, this.chunkSize);
				this.target.write(array, offset + n2, min);
				n2 += min;
				this.target.flush();
			}
		}
		else
		{
			this.target.write(array, offset, length);
		}
		this.bytesWritten += length;
	}

	public final void flush() throws IOException
	{
		this.target.flush();
	}

	public final void close() throws IOException
	{
		this.target.flush();
	}

	public final void closeTarget() throws IOException
	{
		this.target.close();
	}
}
