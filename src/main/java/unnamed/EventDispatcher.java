package unnamed;

import Main.MORANGE;

import java.util.Vector;

/**
 * A worker thread that runs queued jobs one after another: each job is a QueuedTask, and the
 * worker calls listener.onResult(this, payload). A job that is already waiting is not queued twice.
 */
public final class EventDispatcher implements Runnable
{
    private final Vector queue = new Vector();

    public EventDispatcher()
    {
        new Thread(this).start();
    }

    public final void post(ResultListener listener, Object payload)
    {
        postOrForce(listener, payload, false);
    }

    // With force, a job that already waits is moved to the end of the queue instead of being kept.
    public final void postOrForce(ResultListener listener, Object payload, boolean force)
    {
        synchronized (queue) {
            int i = indexOf(listener, payload);
            if (i >= 0) {
                if (!force)
                    return;
                queue.removeElementAt(i);
            }
            queue.addElement(new QueuedTask(listener, payload));
            queue.notifyAll();
        }
    }

    // Drops the waiting job(s) of this listener and payload; a job already running goes on.
    public final void cancel(ResultListener listener, Object payload)
    {
        synchronized (queue) {
            int i;
            while ((i = indexOf(listener, payload)) >= 0)
                queue.removeElementAt(i);
        }
    }

    private int indexOf(ResultListener listener, Object payload)
    {
        for (int i = 0; i < queue.size(); i++) {
            if (((QueuedTask)queue.elementAt(i)).matches(listener, payload))
                return i;
        }
        return -1;
    }

    public final void run()
    {
        for (;;) {
            QueuedTask task;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (Exception e) {
                    }
                }
                task = (QueuedTask)queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                task.listener.onResult(this, task.payload);
            } catch (Throwable t) {
                MORANGE.logMessage("ED: " + t);
            }
        }
    }
}
