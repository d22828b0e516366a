/*
 * Receiver for dialog clicks: actions carry extra values as varargs, dismissals carry none.
 */
package app.registration.country;

import android.content.DialogInterface;

public interface DialogCallback {

	public void onDialogAction(DialogInterface dialog, Object... which);
	
	public void onDialogDismissed(DialogInterface dialog);
}
