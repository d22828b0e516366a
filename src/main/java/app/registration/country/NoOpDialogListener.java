/*
 * Click listener for buttons that need no reaction; it ignores every click.
 */
package app.registration.country;

import android.content.DialogInterface;

public final class NoOpDialogListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//nothing to do...
	}
}
