/*
 * Restarts the one-second dismiss timer, so the dialog closes one second after the last refresh.
 */
package app.callutil;

public class ProgressRefreshTask implements Runnable {

	public final ProgressDialogHolder holder;

	public ProgressRefreshTask(ProgressDialogHolder holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		holder.handler.removeMessages(0);
		long timeout = 1000;
		holder.handler.sendEmptyMessageDelayed(0, timeout);
	}
}
