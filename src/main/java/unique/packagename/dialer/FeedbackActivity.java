package unique.packagename.dialer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.callmama.rcs.R;

import n.a.dialer.ui.EmailUpdateThread;
import n.a.dialer.ui.FeedbackCancelListener;
import n.a.dialer.ui.FeedbackSendListener;

/**
 * Asks for the e-mail address the user wants answers at and stores it in the profile on the
 * server; the screen closes when the update is done or cancelled.
 */
public class FeedbackActivity extends AppCompatActivity {

	public Context context;
	public Handler handler;
	public AlertDialog dialog;
	public EmailUpdateThread updateThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
		EditText emailInput = new EditText(this);
		emailInput.setHint(R.string.calls_feedback_email_hint);
		emailInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT
				| android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.calls_feedback_title)
				.setView(emailInput)
				.setPositiveButton(R.string.calls_feedback_send, new FeedbackSendListener(this, emailInput))
				.setNegativeButton(android.R.string.cancel, new FeedbackCancelListener(this))
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if (updateThread == null) {
							finish();
						}
					}
				})
				.create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.setOnDismissListener(null);
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/** Stores a valid address in the background; an invalid one is refused and the screen closes. */
	public static void sendEmail(FeedbackActivity activity, String email) {
		if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
			Toast.makeText(activity.context, R.string.calls_feedback_invalid_email, Toast.LENGTH_LONG).show();
			activity.finish();
			return;
		}
		activity.updateThread = new EmailUpdateThread(activity, email.trim());
		activity.updateThread.start();
	}

	/** Called by the update thread when it is done: the screen closes on its own thread. */
	public static void finishEmailUpdate(final FeedbackActivity activity) {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
	}
}
