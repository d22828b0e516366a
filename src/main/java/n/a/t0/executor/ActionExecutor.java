/*
 * Runs queued actions one at a time on a single worker thread, holding a CPU wake lock while work
 * is pending. execute appends under the executor's own monitor, marks it awake and wakes the
 * thread; the thread takes actions in FIFO order, runs each outside the lock, and marks itself
 * idle before each wait. The thread must be created and started, as initExecutor does, before
 * execute is called.
 */
package n.a.t0.executor;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public abstract class ActionExecutor<T> {

    public Queue<T> queue = new LinkedList<T>();

    public boolean awake;
    public Object current;

    public ExecutorThread thread;

    public class ExecutorThread extends Thread {
        public Object lock = ActionExecutor.this;

        @Override
        public void run() {
            super.run();
            while (!this.isInterrupted()) {
                T poll = null;
                synchronized (this.lock) {
                    // Each empty poll marks the executor idle before waiting; an interrupt re-sets
                    // the flag so the check below ends the loop.
                    while ((poll = queue.poll()) == null) {
                        try {
                            setAwake(false);
                            this.lock.wait();
                        }
                        catch (InterruptedException e) {
                            this.interrupt();
                            break;
                        }
                    }
                }
                if (isInterrupted()) {
                    break;
                }
                // Actions run outside the lock so execute can enqueue meanwhile; T must be
                // Runnable or the cast throws.
                current = poll;
                ((Runnable) poll).run();
                current = null;
            }
        }
    }


    /**
     * Acts only on a change, so acquire and release alternate; the cast needs this object to be a
     * CpuAwakenActionExecutor.
     */
    public final void setAwake(boolean _awake) {
        if (this.awake == _awake) {
            return;
        }
        this.awake = _awake;
        CpuAwakenActionExecutor thiz = (CpuAwakenActionExecutor) this;
        if (_awake) {
            if (thiz.wakeLock != null) {
                try {
                    thiz.wakeLock.acquire();
                }
                catch (Exception e) {
                    Log.w("CpuAwakenActionExecutor", "error acquiring cpu wake lock: " + e);
                }
            }
        }
        else {
            thiz.releaseWakeLock();
        }
    }

    public void execute(T action) {
        synchronized (this) {
            if (this.thread == null) {
                throw new IllegalStateException("Executor not inited");
            }
            this.queue.offer(action);
            String.format("ActionExecutor post action:%s current:%s total:%d", action, this.current, Integer.valueOf(this.queue.size()));
            synchronized (this) {
                setAwake(true);
                notifyAll();
            }
        }
    }


}
