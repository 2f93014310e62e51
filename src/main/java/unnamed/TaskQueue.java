/*
 * Runs queued tasks one at a time, in arrival order, on a thread started by the constructor. A
 * task leaves the queue only after it has run, and any exception it throws is discarded.
 */
package unnamed;

import java.util.Vector;

public final class TaskQueue
        implements Runnable {
    private volatile boolean run = true;
    private final Vector tasks = new Vector();

    public TaskQueue() {
        new Thread(this).start();
    }

    public final void enqueue(Task task) {
        tasks.addElement(task);

        synchronized (this) {
            notify();
        }
    }

    public final void run() {
        while (run) {
            while (tasks.size() > 0) {
                try {
                    ((Task) tasks.firstElement()).run();
                } catch (Exception e) {
                }
                tasks.removeElementAt(0);
            }

            synchronized (this) {
                try {
                    // The emptiness check and the wait hold the same lock that enqueue takes to
                    // notify, so a task added after the check still wakes the thread.
                    if (tasks.isEmpty()) wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }
}
