package app.callutil;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import lib.voip.log.Logger;

/**
 * Runs work for a fragment on the UI thread, from whatever thread a result arrives on. The work
 * runs only while the fragment is still attached to its activity; a result that comes after the
 * screen has gone is dropped and logged under its tag.
 */
public class HostContext {

	public final Fragment fragment;
	public final Handler handler = new Handler(Looper.getMainLooper());

	public HostContext(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Runs task on the UI thread: at once when called there, else posted.
	 */
	public void execute(final Runnable task, final String tag) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runIfAttached(task, tag);
		} else {
			post(task, tag);
		}
	}

	/**
	 * Queues task for the UI thread, even when called there.
	 */
	public void post(final Runnable task, final String tag) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				runIfAttached(task, tag);
			}
		});
	}

	public void runIfAttached(Runnable task, String tag) {
		Activity activity = fragment.getActivity();
		if (activity == null || activity.isFinishing() || !fragment.isAdded()) {
			Logger.debug("HostContext: fragment detached, dropping " + tag);
			return;
		}
		task.run();
	}
}
