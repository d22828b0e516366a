/*
 * A Runnable that, when run, calls the fragment's onEmptyClick.
 */
package app.chat;

public class RefreshRunnable implements Runnable {
	public final BaseMessagesFragment fragment;

	public RefreshRunnable(BaseMessagesFragment fragment) {
		this.fragment = fragment;

	}

	@Override
	public void run() {
		fragment.onEmptyClick();
	}
}
