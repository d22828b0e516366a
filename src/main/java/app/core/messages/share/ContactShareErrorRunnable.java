package app.core.messages.share;

import android.app.Activity;
import android.widget.Toast;

import com.callmama.rcs.R;

/**
 * Tells the user, on the UI thread, that a shared contact card could not be read.
 */
public class ContactShareErrorRunnable implements Runnable {
	public final Activity activity;

	public ContactShareErrorRunnable(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Toast.makeText(activity, R.string.share_contact_failed, Toast.LENGTH_LONG).show();
	}
}
