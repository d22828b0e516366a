package app.callutil;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The task thread of a call's media: runs tasks in order, delayed tasks (a named one replaces the
 * earlier one of that name) and tasks that wait for a named event (notifyEvent runs and drops the
 * tasks waiting for it).
 */
public class CallHandler extends HandlerThread {

    public Handler handler;
    public final Map<String, Runnable> namedTasks = new HashMap<String, Runnable>();
    public final Map<String, List<Runnable>> eventTasks = new HashMap<String, List<Runnable>>();

    public CallHandler() {
        super("CallHandler");
    }

    @Override
    public synchronized void start() {
        super.start();
        handler = new Handler(getLooper());
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == this) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    public void postDelayed(long delayMs, Runnable task) {
        handler.postDelayed(task, delayMs);
    }

    public void postDelayedNamed(String name, long delayMs, Runnable task) {
        synchronized (namedTasks) {
            Runnable previous = namedTasks.put(name, task);
            if (previous != null) {
                handler.removeCallbacks(previous);
            }
        }
        handler.postDelayed(task, delayMs);
    }

    /**
     * Runs the task on this thread when the event is notified. The tag is unused and may be null.
     */
    public void runOnEvent(Object tag, String event, Runnable task) {
        synchronized (eventTasks) {
            List<Runnable> tasks = eventTasks.get(event);
            if (tasks == null) {
                tasks = new ArrayList<Runnable>();
                eventTasks.put(event, tasks);
            }
            tasks.add(task);
        }
    }

    public void notifyEvent(String event) {
        List<Runnable> tasks;
        synchronized (eventTasks) {
            tasks = eventTasks.remove(event);
        }
        if (tasks != null) {
            for (Runnable task : tasks) {
                handler.post(task);
            }
        }
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        synchronized (eventTasks) {
            eventTasks.clear();
        }
        quitSafely();
    }
}
