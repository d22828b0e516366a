/*
 * Click listener that passes the chosen item or button index to the callback's onDialogAction as
 * its single argument.
 */
package app.registration.country;

import android.content.DialogInterface;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
			public final DialogCallback callback;

			public DialogChoiceListener(
					DialogCallback callback) {
				this.callback = callback;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				this.callback.onDialogAction(dialog, which);
			}
		}
