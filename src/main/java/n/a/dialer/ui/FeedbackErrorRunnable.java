/*
 * Shows the feedback email error string as a long toast using the activity's context.
 * EmailUpdateThread posts it to the activity's handler when an update fails.
 */
package n.a.dialer.ui;

import android.widget.Toast;

import com.callmama.rcs.R;

import unique.packagename.dialer.FeedbackActivity;

public class FeedbackErrorRunnable implements Runnable {

		public final FeedbackActivity activity;

		public FeedbackErrorRunnable(FeedbackActivity ra) {
			activity = ra;
		}

		@Override
		public void run() {
			String error = activity.getString(R.string.feedback_email_sent_error);
			Toast.makeText(activity.context, error, Toast.LENGTH_LONG).show();
		}
	}
