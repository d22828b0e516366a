/*
 * Click listener that ignores which button was pressed and only notifies the callback through
 * onDialogDismissed.
 */
package app.registration.country;

import android.content.DialogInterface;

public final class DialogCloseListener implements DialogInterface.OnClickListener {
			public final DialogCallback callback;

			public DialogCloseListener(
					DialogCallback callback) {
				this.callback = callback;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				this.callback.onDialogDismissed(dialog);
			}

		}
