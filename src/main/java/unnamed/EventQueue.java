package unnamed;

import java.util.Vector;

/**
 * Delivers queued events, one at a time and in order, to a {@link Callback} on the ticker's
 * thread. A handler's exception is delivered as event -1 instead of ending the thread.
 */
public final class EventQueue implements Runnable {

    /**
     * the queue's thread
     */
    public WorkerThread ticker;

    private final Callback handler;

    /**
     * queued events, each {Integer id, argument}
     */
    private final Vector events = new Vector();

    /**
     * true while an event is being handled
     */
    private boolean busy;

    public EventQueue(final Callback handler) {
        this.handler = handler;
        ticker = new WorkerThread(this);
    }

    /**
     * stops the thread; called from the queue's own thread, it only ends the loop after the
     * current event, since the thread cannot wait for itself
     */
    public final void stop() {
        ticker.detachCurrent();
        synchronized (this) {
            // This wakes run from its wait, so the stop is seen without waiting out the 100 ms.
            notify();
        }
        ticker.stop(true);
    }

    /**
     * drops all queued events
     */
    public final synchronized void clear() {
        events.removeAllElements();
    }

    /**
     * queues an event
     * @param id event id
     * @param arg argument
     * @param extra not used
     */
    public final synchronized void enqueue(final int id, final Object arg, final Object extra) {
        events.addElement(new Object[] {new Integer(id), arg});
        notify();
    }

    /**
     * queues an event only while no other event is queued or being handled, so a repeated key
     * does not queue the same action twice
     */
    public final synchronized void enqueueIfIdle(final int id, final Object arg, final Object extra) {
        // A repeated key arriving while an event is queued or still running is dropped, not
        // queued.
        if (!busy && events.isEmpty()) enqueue(id, arg, extra);
    }

    /**
     * handles an event at once on the caller's thread
     * @return the handler's result
     */
    public final Object dispatch(final int id, final Object arg) {
        return handler.invoke(id, arg);
    }

    public final void run() {
        while (ticker.isRunning()) {
            Object[] event = null;
            synchronized (this) {
                if (events.isEmpty()) {
                    // The 100 ms limit makes the loop recheck isRunning even when no notify comes.
                    try { wait(100); } catch (InterruptedException ex) { }
                } else {
                    // Events are handled oldest first.
                    event = (Object[]) events.elementAt(0);
                    events.removeElementAt(0);
                    busy = true;
                }
            }
            // The handler runs outside the lock, so other threads can queue events while it works.
            if (event != null) {
                final int id = ((Integer) event[0]).intValue();
                try {
                    handler.invoke(id, event[1]);
                } catch (final Throwable ex) {
                    // A failing error handler is not asked again.
                    if (id != -1) enqueue(-1, ex, null);
                }
                // busy is cleared after a failure too, so enqueueIfIdle accepts events again.
                busy = false;
            }
        }
    }

}
