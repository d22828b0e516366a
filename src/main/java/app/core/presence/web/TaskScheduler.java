package app.core.presence.web;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs named tasks after a delay on the main thread; scheduling a name again replaces its
 * pending task.
 */
public class TaskScheduler {

	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Map<String, Runnable> pending = new HashMap<String, Runnable>();

	public synchronized void schedule(final String name, long delayMs, final Runnable task) {
		cancel(name);
		Runnable wrapper = new Runnable() {
			@Override
			public void run() {
				synchronized (TaskScheduler.this) {
					if (pending.get(name) == this) {
						pending.remove(name);
					}
				}
				task.run();
			}
		};
		pending.put(name, wrapper);
		handler.postDelayed(wrapper, delayMs);
	}

	public synchronized void cancel(String name) {
		Runnable previous = pending.remove(name);
		if (previous != null) {
			handler.removeCallbacks(previous);
		}
	}

	public synchronized void cancelAll() {
		for (Runnable task : pending.values()) {
			handler.removeCallbacks(task);
		}
		pending.clear();
	}
}
