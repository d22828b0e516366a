package app.core.callutil;

import android.os.Looper;

/**
 * A thread that runs its own message loop. Once the loop is prepared the thread sets
 * {@link #looper} and notifies every waiter on the thread object, so a starter can wait on the
 * thread until the field is set and then build a Handler on it.
 */
public class LooperThread extends Thread {

	public volatile Looper looper;

	/**
	 * The name becomes the thread name; null gives "LooperThread".
	 */
	public LooperThread(Object name) {
		super(name != null ? String.valueOf(name) : "LooperThread");
	}

	@Override
	public void run() {
		Looper.prepare();
		synchronized (this) {
			looper = Looper.myLooper();
			notifyAll();
		}
		Looper.loop();
	}
}
