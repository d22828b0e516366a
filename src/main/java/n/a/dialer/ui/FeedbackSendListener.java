/*
 * Dialog click listener that reads the EditText when the button is pressed and passes the text,
 * with the activity, to FeedbackActivity.sendEmail. The text is read at click time, so everything
 * typed up to then is sent.
 */
package n.a.dialer.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import unique.packagename.dialer.FeedbackActivity;

public class FeedbackSendListener implements DialogInterface.OnClickListener {
		public final FeedbackActivity activity;
		public final EditText emailInput;

		public FeedbackSendListener(FeedbackActivity ra, EditText et) {
			this.activity = ra;
			this.emailInput = et;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String email = emailInput.getText().toString();
			FeedbackActivity.sendEmail(activity, email);
		}
	}
