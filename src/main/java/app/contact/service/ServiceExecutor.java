package app.contact.service;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import unique.packagename.VippieApplication;

/**
 * Queues given tasks ({@link Runnable}s) until the service is initialized and then starts each of them on its own
 * thread, in enqueued order. Initializes the service automatically when a task is enqueued.
 */
public class ServiceExecutor implements ServiceMarker {

	public final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<Runnable>();
	public ServiceConnection serviceConnection;
	public SipBinder serviceProxy;
	public boolean connected = false;

	public Context context;

	public ServiceExecutor(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Disconnects service
	 */
	public synchronized void disconnect() {
		// Drops tasks not yet started; tasks already running on their own threads keep going.
		pendingTasks.clear();

		if (connected) {
			if (serviceProxy != null) {
				serviceProxy = null;
			}
			try {
				SipService.stop();

			} catch (IllegalArgumentException e) {
				Log.w(ServiceExecutor.class.getSimpleName(), "disconnection from service failed", e);
			} catch (Exception e) {
				Log.e(ServiceExecutor.class.getSimpleName(), "disconnection from service error", e);
			} finally {
				// Reset even when stop throws, so a later disconnect skips the stop call.
				serviceConnection = null;
				connected = false;
			}
		}
	}

	/**
	 * Enqueues new task in this executor. Runs tasks in enqueued order. If service was not initialized, calling
	 * {@link #enqueue(Runnable)} initializes it.
	 * 
	 * @param task
	 *            task to be executed when service is ready
	 */
	public void enqueue(Runnable task) {
		pendingTasks.add(task);
		if (connected) {

			// Drains every queued task, including ones added by other threads.
			runPendingTasks();
		} else {
			VippieApplication.triggerRegister();
			synchronized (this) {
				if (!connected) {
					
					// Initialization runs under the monitor; once connected is set, later tasks
					// take the direct path.
					SipService.init(context);
					connected = true;
					runPendingTasks();
				}
			}
		}
	}

	/**
	 * Runs all pending tasks in this executor
	 */
	public final synchronized void runPendingTasks() {
		while (!pendingTasks.isEmpty()) {
			try {
				final Runnable task = pendingTasks.poll();

					// Each task gets its own thread, so tasks start in queue order but may run
					// concurrently and finish in any order.
					new Thread(task).start();

			} catch (Throwable t) {
				Log.e(ServiceExecutor.class.getSimpleName(), "unhandled error in onServiceReady! ", t);
			}
		}
	}
}
