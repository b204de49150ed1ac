/*
 * Serves single bytes from a 5000-byte buffer over an InputStream, refilling only after every
 * buffered byte is returned; available and close go straight to the source.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BufferedInput extends InputStream
{
	
	private byte[] buffer = new byte[5000];
	private InputStream source;
	private int count;
	private int position;
	
	public BufferedInput(final InputStream stream)
	{
		this.count = 0;
		this.position = 0;
		this.source = stream;
	}
	
	public final int available() throws IOException
	{
		return this.source.available();
	}
	
	public final int read() throws IOException
	{
		if (this.count == 0 || this.position == this.count)
		{
			// A refill loops until the buffer is full or the source reports end of stream, so it
			// can block for up to 5000 bytes.
			this.position = (this.count = 0);
			int read = 0;
			while (this.count < this.buffer.length && (read = this.source.read(this.buffer, this.count, this.buffer.length - this.count)) >= 0)
			{
				this.count += read;
			}
			// Nothing left in the source stream.
			if (this.count == 0)
			{
				return -1;
			}
		}
		return StreamUtil.unsignedByte(this.buffer[this.position++]);
	}
	
	public final void close() throws IOException
	{
		this.source.close();
		this.source = null;
	}
	
}
