package app.core.messages.share;

import android.app.Activity;
import android.widget.Toast;

import com.callmama.rcs.R;

/**
 * Tells the user, on the UI thread, that a shared file could not be copied.
 */
public class FileShareErrorRunnable implements Runnable {
	public final Activity activity;

	public FileShareErrorRunnable(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Toast.makeText(activity, R.string.share_file_failed, Toast.LENGTH_LONG).show();
	}
}
