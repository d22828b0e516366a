/*
 * Click listener that hands the pressed button's which value, boxed as the only vararg, to the
 * callback's onDialogAction.
 */
package app.registration.country;

import android.content.DialogInterface;

/**
	 * Defines basic dialog callbacks for the ok/cancel actions
	 */
	public final class DialogActionListener implements DialogInterface.OnClickListener {
		public final DialogCallback callback;

		public DialogActionListener(DialogCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			this.callback.onDialogAction(dialog, which);
		}
	}
