package unnamed;

import Main.MORANGE;

/**
 * The event queue management thread.
 */
public final class EventQueueThread
		extends Thread
{
	private DispatchHandler handler;

	/**
	 * The event listener invoked to process the events.
	 */
	public static Navigator listener;

	/**
	 * The event queue.
	 */
	private int[] queue = new int[1000];

	/**
	 * Index of oldest non-dequeued item (incremented on dequeue).
	 */
	private int head = 0;

	/**
	 * Index of newest enqueued item (incremented on enqueue).
	 */
	private int tail = -1;

	/**
	 * Creates and starts the thread.
	 *
	 * @param listener the event listener invoked to process the events
	 */
	public EventQueueThread(Navigator listener)
	{
		EventQueueThread.listener = listener;
		handler = new DispatchHandler(this);
		start();
	}

	/**
	 * Processes the given event, by dispatching it to a certain handler
	 *
	 * @param keyCode the event id
	 */
	public synchronized void processEvent(int keyCode)
	{
		handler.dispatch(keyCode);
	}

	public synchronized void stopHandler(int mode)
	{
		handler.stop();
	}

	/**
	 * Enqueues the given event.
	 *
	 * @param eventCode the event id
	 */
	public synchronized void enqueue(int eventCode)
	{
		queue[++tail % queue.length] = eventCode;
		notifyAll();
	}

	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				// Wait for the next event.
				try
				{
					while (head > tail)
					{
						wait();
					}
				}
				catch (Exception ie)
				{
					// Intentionally left blank.
				}
			}
			while (true)
			{
				// Get the next event to process.
				int event;
				synchronized (this)
				{
					if (head <= tail)
					{
						event = queue[head++ % queue.length];
					}
					else
					{
						break;
					}
				}
				try
				{
					listener.handleEvent(event);
				}
				catch (Throwable e)
				{
					MORANGE.logMessage("TCKT: " + e + " " + event);
				}
			}
		}
	}
}
