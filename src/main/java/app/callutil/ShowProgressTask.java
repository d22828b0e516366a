/*
 * Shows a cancelable please-wait dialog unless the activity is finishing or a dialog is already
 * showing. It always removes the queued dismiss message afterwards, so a pending refresh timeout
 * no longer closes the dialog.
 */
package app.callutil;

import android.app.ProgressDialog;

import com.callmama.rcs.R;

import lib.voip.log.Logger;

public class ShowProgressTask implements Runnable {

	public final ProgressDialogHolder holder;

	public ShowProgressTask(ProgressDialogHolder holder) {
		this.holder = holder;
	}

	@Override
	public void run() {

		if (!holder.activity.isFinishing()
				&& !(holder.progressDialog != null && holder.progressDialog
						.isShowing())) {

			Logger.debug("xxx mProgressDialog show");
			holder.progressDialog = ProgressDialog.show(holder.activity, "",
					holder.activity.getString(R.string.please_wait));
			holder.progressDialog.setCancelable(true);
			holder.progressDialog.setCanceledOnTouchOutside(true);
		}

		holder.handler.removeMessages(0);
	}
}
