/*
 * Dismisses the holder's progress dialog if it is showing. It first drops any queued dismiss
 * message so that no second dismissal follows, and it logs a failure during dismiss instead of
 * throwing it.
 */
package app.callutil;

import android.app.ProgressDialog;

import lib.voip.log.Logger;

public class DismissProgressTask implements Runnable {

	public final ProgressDialogHolder holder;

	public DismissProgressTask(ProgressDialogHolder holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		ProgressDialog dialog = holder.progressDialog;
		if (dialog != null && dialog.isShowing()) {
			holder.handler.removeMessages(0);
			Logger.debug("xxx mProgressDialog shuting down");

			try {
				holder.progressDialog.dismiss();
			} catch (Exception x) {
				Logger.error("Dupnelo cos w dissmiss", x);
			}
		}
	}
}
