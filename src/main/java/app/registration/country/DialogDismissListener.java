/*
 * Click listener that reports any button press as a dismissal through onDialogDismissed, dropping
 * the which value.
 */
package app.registration.country;

import android.content.DialogInterface;

/**
	 * Defines basic dialog callbacks for the dismiss actions
	 */
	public final class DialogDismissListener implements DialogInterface.OnClickListener {
		public final DialogCallback callback;

		public DialogDismissListener(DialogCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			this.callback.onDialogDismissed(dialog);
		}
	}
