/*
 * Dialog click listener that holds the feedback activity, but its click handler does nothing.
 */
package n.a.dialer.ui;

import android.content.DialogInterface;

import unique.packagename.dialer.FeedbackActivity;

public class FeedbackCancelListener implements DialogInterface.OnClickListener {

		public final FeedbackActivity activity;

		public FeedbackCancelListener(FeedbackActivity ra) {
			activity = ra;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// do nothing
		}

	}
