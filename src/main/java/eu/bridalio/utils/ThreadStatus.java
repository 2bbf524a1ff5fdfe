package eu.bridalio.utils;

/**
 * The status of a worker thread, safe to read and change from any thread. A new status is stopped,
 * so not running.
 */
public final class ThreadStatus {

    /**
     * The worker's loop runs
     */
    private static final int RUNNING = 0;

    /**
     * The worker has been asked to stop
     */
    private static final int STOPPING = 1;

    /**
     * The worker has stopped
     */
    public static final int STOPPED = 2;

    /**
     * The current status
     */
    private int status = STOPPED;

    /**
     * Tells whether the worker's loop runs
     * @return true while the status is running
     */
    public synchronized boolean isRunning() {
        return status == RUNNING;
    }

    /**
     * Marks the worker as running
     */
    public void setRunning() {
        setStatus(RUNNING);
    }

    /**
     * Asks the worker to stop
     */
    public void setStopping() {
        setStatus(STOPPING);
    }

    /**
     * Marks the worker as stopped
     */
    public void setStopped() {
        setStatus(STOPPED);
    }

    /**
     * Blocks until the status equals the given one
     * @param expected the status to wait for: 0 running, 1 stopping, 2 stopped
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public synchronized void waitOnStatus(int expected) throws InterruptedException {
        // Loops because notifyAll wakes every waiter and wake-ups may be spurious. A status set
        // and then changed again before this thread runs is missed, and the wait goes on.
        while (status != expected) {
            // wait releases the monitor, so setStatus can take it and change the status.
            wait();
        }
    }

    /**
     * Changes the status and wakes the threads that wait on it
     * @param newStatus the new status
     */
    private synchronized void setStatus(int newStatus) {
        status = newStatus;
        // notifyAll, not notify, because threads may wait for different statuses.
        notifyAll();
    }
}
