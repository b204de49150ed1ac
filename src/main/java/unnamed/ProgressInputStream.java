package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents an input stream that notifies the user of
 * the amount of data that has been read so far.
 */
public class ProgressInputStream
		extends InputStream
{
	/**
	 * The total number of bytes to read.
	 */
	public int totalLength;
	public int remaining;
	public int consumed;

	/**
	 * The source stream.
	 */
	public InputStream source;
	public ProgressListener progressListener;
	public int lastPercent;

	/**
	 * Default constructor.
	 *
	 * @param is the source stream
	 */
	public ProgressInputStream(InputStream is)
	{
		source = is;
		consumed = 0;
		totalLength = 0;
	}

	public boolean hasAvailable()
			throws IOException
	{
		if(source.available() > 0)
		{
			return true;
		}
		return false;
	}

	public final void readLength() throws IOException
	{
		remaining = ((source.read() & 0xFF) << 24) | ((source.read() & 0xFF) << 16) | ((source.read() & 0xFF) << 8) | (source.read() & 0xFF);
		this.totalLength = remaining;
	}

	public int read(byte[] data)
			throws IOException
	{
		return read(data, 0, data.length);
	}

	public int read(byte[] b, int off, int len)
			throws IOException
	{
		// Make sure the number of bytes to read does not exceed the amount remaining.
		int n, count = 0;
		if (len > remaining)
		{
			// All announced bytes were read: the end of this stream.
			if (remaining <= 0)
			{
				return -1;
			}
			len = remaining;
		}

		// Read the data and update the user.
		while (count < len)
		{
			if ((n = source.read(b, off + count, len - count)) < 0)
			{
				break;
			}
			updateProgress(n);
			count += n;
		}

		// Return the number of bytes read, or -1 if the source ended before any.
		return count == 0 && len > 0 ? -1 : count;
	}

	public int read()
			throws IOException
	{
		int value;
		updateProgress((value = source.read()) >= 0 ? 1 : 0);
		return value;
	}

	private int percentOf(int part)
	{
		if (progressListener == null)
		{
			return 100;
		}
		if (totalLength == 0)
		{
			return 0;
		}

		return part * 100 / totalLength;
	}

	private void updateProgress(int n)
	{
		int percent;
		if (n > 0)
		{
			consumed += n;
			remaining -= n;
		}
		if (remaining == 0)
		{
			if (progressListener != null)
			{
				progressListener.onProgress(100);
			}
			totalLength = 0;
			progressListener = null;
			return;
		}
		if ((progressListener == null) || ((percent = percentOf(totalLength - remaining)) == lastPercent))
		{
			return;
		}
		progressListener.onProgress(percent);
		lastPercent = percent;
	}

	private int discardBytes(int n)
			throws IOException
	{
		int remaining = n;
		byte[] junk = new byte[512];
		int bytesRead;
		while (remaining > 0)
		{
			bytesRead = read(junk, 0, Math.min(junk.length, remaining));
			if (bytesRead < 0)
			{
				break;
			}
			remaining -= bytesRead;
		}
		return remaining;
	}

	public long skip(long n)
			throws IOException
	{
		if (n <= 0)
		{
			return 0;
		}
		if (n > this.remaining)
		{
			n = this.remaining;
		}
		return n - discardBytes((int) n);
	}

	public int available()
	{
		return remaining;
	}

	public boolean markSupported()
	{
		return false;
	}

	public void close()
			throws IOException
	{
		source.close();
	}
}
