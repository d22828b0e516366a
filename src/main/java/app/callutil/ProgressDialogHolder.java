/*
 * Shares an activity, its progress dialog and one handler among the show, refresh and dismiss
 * tasks. On that handler, message 0 means dismiss: it posts a DismissProgressTask to the same
 * handler, so the dismissal runs on that handler's thread.
 */
package app.callutil;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

public class ProgressDialogHolder {
	public AppCompatActivity activity;
	public ProgressDialog progressDialog;

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				synchronized (ProgressDialogHolder.this) {
					handler.post(new DismissProgressTask(ProgressDialogHolder.this));
				}
				break;
			}
		}
	};

	public ProgressDialogHolder(AppCompatActivity activity) {
		this.activity = activity;
	}
}
