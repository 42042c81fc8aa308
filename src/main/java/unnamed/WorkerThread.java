package unnamed;

/**
 * Wrapper for thread functionality.
 */
public final class WorkerThread {
    /**
     * task to run
     */
    private Runnable task;
    
    /**
     * thread object
     */
    private volatile Thread thread;
    
    /**
     * thread priority
     */
    private int priority;
    
    /**
     * is thread active
     */
    private volatile boolean running;
    
    /**
     * timestamp of the last isRunning()-call of the worker thread
     */
    private long lastTime;
    
    /**
     * constructs a worker that is not started yet
     * @param task the task
     */
    public WorkerThread(final Runnable task) {
        this(task, Thread.NORM_PRIORITY);
    }
    
    /**
     * constructs a worker that is not started yet
     * @param task the task
     * @param priority the thread priority
     */
    public WorkerThread(final Runnable task, final int priority) {
        this.task = task;
        this.priority = priority;
    }
    
    /**
     * starts the thread.
     * If a thread already exists, it has no effect.
     */
    public final synchronized void start() {
        if (thread == null) {
            // A new Thread is made on each start, because a Java thread cannot be started twice.
            thread = new Thread(task);
            thread.setPriority(priority);
            // running is set before start so that the task sees true on its first isRunning call.
            running = true;
            thread.start();
        }
    }
    
    /**
     * stops the thread and waits until it has ended. If the thread is not
     * running, it has no effect.
     * @param block not used; the call always waits for the thread
     */
    public final synchronized void stop(final boolean block) {
        // running is cleared first so that the task's loop sees false and ends; join then waits
        // for it.
        final Thread worker = thread;
        if ((worker != null) && running) {
            running = false;
            // An interrupt during join does not end the wait; it is set again once the thread has
            // ended.
            boolean interrupted = false;
            while (worker.isAlive()) {
                try { worker.join(); } catch (InterruptedException ex) { interrupted = true; }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
    
    /**
     * restart thread if it is no more running
     */
    public final synchronized void restart() {
        // A restart only happens after the thread has stopped, either through stop or
        // detachCurrent.
        if ((thread != null) && (!running)) {
            thread = null;
            start();
        }
    }
    
    /**
     * stops the thread and releases it.
     * @param block passed to stop
     */
    public final synchronized void stopAndRelease(final boolean block) {
        stop(block);
        thread = null;
    }
    
    /**
     * called from the worker thread itself: marks it as stopped and releases it.
     */
    public final void detachCurrent() {
        // Only the worker thread itself may detach; calls from any other thread do nothing.
        if (Thread.currentThread() != thread) return;
        running = false;
        thread = null;
    }
    
    /**
     * check if thread is still running
     * @return true while running
     */
    public final boolean isRunning() {
        // Only calls from the worker thread update the timestamp that sleepRemaining uses.
        if (Thread.currentThread() == thread) lastTime = System.currentTimeMillis();
        return running;
    }
    
    /**
     * sleep for the wait time minus the time taken since the last
     * isRunning-call of the worker thread, but at least 1 ms.
     * @param waittime time to wait
     * @return time taken plus time slept
     */
    public final long sleepRemaining(final long waittime) {
        final long now = System.currentTimeMillis();
        // This is the time spent working since the worker last checked isRunning.
        final long work = now - lastTime;
        long sleep = waittime-work;
        // At least 1 ms is slept, so other threads still get to run when the work took longer than
        // the wait time. For example, a wait of 40 with work of 55 sleeps 1.
        if (sleep < 1) sleep = 1;
        try {
            Thread.sleep(sleep);
        } catch (InterruptedException ex) { }
        // The sum is the whole length of this cycle; for example, 30 ms of work with a wait time
        // of 40 sleeps 10 and returns 40.
        return work+sleep;
    }
}
