package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Key repeat of an EventQueueThread: while a key is held down, the key is queued again
 * every REPEAT_MS after a first DELAY_MS.
 */
public final class DispatchHandler
{
    private static final long DELAY_MS = 500L;
    private static final long REPEAT_MS = 120L;
    private static final Timer timer = new Timer();

    private final EventQueueThread queue;
    private TimerTask repeatTask;

    public DispatchHandler(EventQueueThread queue)
    {
        this.queue = queue;
    }

    public final synchronized void dispatch(final int keyCode)
    {
        stop();
        repeatTask = new TimerTask() {
            public final void run() {
                queue.enqueue(keyCode);
            }
        };
        timer.schedule(repeatTask, DELAY_MS, REPEAT_MS);
    }

    public final synchronized void stop()
    {
        if (repeatTask != null) {
            repeatTask.cancel();
            repeatTask = null;
        }
    }
}
