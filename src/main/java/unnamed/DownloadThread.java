/*
 * Runs queued HTTP requests one at a time on a single background worker thread. The worker is
 * started on demand by enqueue and exits as soon as it finds the queue empty. Each request gets up
 * to five attempts through one shared fetcher. Streamed responses are parsed into WebScreen, and
 * byte responses go to the request's owner. cancel drops a queued request, or resets the fetcher
 * when the named request is the one running.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class DownloadThread extends Thread
{
	
	private static DownloadThread worker = null;
	
	private static Vector queue = new Vector();
	
	private static HttpRequest current;
	
	private static DataParser fetcher;

	static
		{
			fetcher = new DataParser();
		}

	private DownloadThread()
	{
	}

	public static boolean isBusy()
			{
				return !queue.isEmpty() || current != null || worker != null;
			}

	/**
	 * Adding the request and checking for a worker happen under the same lock that run holds when
	 * it clears worker and exits. So a request added while the worker is quitting still gets a new
	 * thread.
	 */
	public static void enqueue(HttpRequest request)
	{
		synchronized (queue)
		{
			queue.addElement(request);
			if (worker == null)
			{
				worker = new DownloadThread();
				worker.start();
			}
		}
	}

	/**
	 * Only the first queued request with a matching name is removed. If the running request also
	 * matches, the fetcher is reset to abort it.
	 */
	public static void cancel(String name)
	{
		if (TextUtil.isEmpty(name))
		{
			return;
		}
		synchronized (queue)
		{
			for (int i = 0; i < queue.size(); i++)
			{
				if (TextUtil.equalsNonEmpty(((HttpRequest) queue.elementAt(i)).name, name))
				{
					queue.removeElementAt(i);
					break;
				}
			}
			if (current != null && TextUtil.equalsNonEmpty(name, current.name))
			{
				fetcher.reset();
			}
		}
	}

	private static void fetchAndStore() throws IOException
	{
		if (current.enabled)
		{
			fetcher.reading = true;
			byte[] bytes = null;
			InputStream in = null;
			try
			{
				in = (InputStream) fetcher.request(MORANGE.instance.connection.getProxyUrl(), current.url, current.method, current.headers, current.body, current.extras);
			}
			catch (final IOException e)
			{
				throw e;
			}

			if (!fetcher.aborted)
			{
				if (in != null)
				{
					final long millis = System.currentTimeMillis();
					ProgressInputStream progressInputStream = new ProgressInputStream(in);
					progressInputStream.readLength();

					int length = 0;
					if ((length = progressInputStream.available()) > 14)
					{
						MORANGE.logMessage(">>>> " + length + " b.");
					}
					// A response at least min(2000000, freeMemory) bytes long is read whole,
					// logged and rejected. For example, with 3000000 bytes free, a 2500000-byte
					// body fails here. run counts the thrown IOException as one failed attempt.
					if (length >= Math.min(2000000L, MORANGE.instance.freeMemory))
					{
						bytes = StreamUtil.readAll(in);
						MORANGE.logMessage("WE: " + bytes.length + " " + TextUtil.decodeUtf8(bytes));
						fetcher.release();

						throw new IOException("$$$MO_WAP_ERROR$$$");
					}

					final Packet packet = new Packet(progressInputStream);
					WebScreen.getInstance().handle(current.name, WebScreen.getInstance().parse(RecordCodec.sessionTypeCode, packet.input));
					progressInputStream.close();
					MORANGE.logMessage(">>>>= " + length + " b, " + (System.currentTimeMillis() - millis) + "ms.");
				}
				fetcher.release();
			}
		}
		else
		{
			fetcher.reading = false;
			byte[] bytes = null;
			bytes = (byte[]) fetcher.request(MORANGE.instance.connection.getProxyUrl(), current.url, current.method, current.headers, current.body, current.extras);
			if (!fetcher.aborted)
			{
				current.owner.onDownloadComplete(current.name, bytes, current.data);
			}
		}
	}

	public void run()
	{
		while (true)
		{
			int retries;
			synchronized (queue)
			{
				if (queue.isEmpty())
				{
					// worker is cleared under the queue lock, so the next enqueue starts a fresh
					// thread.
					worker = null;
					return;
				}
				current = (HttpRequest) queue.firstElement();
				queue.removeElementAt(0);
				retries = 5;
			}
			while (retries > 0)
			{
				try
				{
					fetchAndStore();
				}
				catch (Exception ex) // a connection closed by cancel(): the host's HttpURLConnection throws a RuntimeException
				{
					MORANGE.logMessage("THR: " + ex);
					--retries;
					continue;
				}
				break;
			}
			// Once all five attempts have failed, the connection's resume is called before the
			// next request is taken.
			if (retries <= 0)
			{
				MORANGE.instance.connection.resume();
			}
			synchronized (queue)
			{
				current = null;
			}
		}
	}
}
