package n.a.dialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Dialog of the dialer's notices (for example the rate of a number that is not an app user).
 * A notice arrives as message 2 of messageHandler with its text; the dialog shows it.
 */
public class NoticeDialog extends AlertDialog {

	public static final int MESSAGE_SHOW_NOTICE = 2;

	/** The party the notices are about (the dialer); notices carry no answer back to it. */
	public interface Callback {
	}

	public final Activity activity;
	public final Callback callback;
	public long lastNoticeTime;

	public final Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_SHOW_NOTICE && msg.obj != null) {
				showNotice(msg.obj.toString());
			}
		}
	};

	public NoticeDialog(Activity activity, Callback callback) {
		super(activity);
		this.activity = activity;
		this.callback = callback;
		setCancelable(true);
		setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (OnClickListener) null);
	}

	public void showNotice(String text) {
		if (activity.isFinishing()) {
			return;
		}
		setMessage(text);
		lastNoticeTime = System.currentTimeMillis();
		if (!isShowing()) {
			show();
		}
	}
}
