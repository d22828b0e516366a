package app.net;

/**
 * A background thread that does one job for its callback.
 */
public class WorkerThread extends Thread {

	public TaskCallback callback;

	public WorkerThread() {
		super("WorkerThread");
	}
}
