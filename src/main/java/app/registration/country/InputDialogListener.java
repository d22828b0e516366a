/*
 * Click listener that sends the bound EditText's current text, read at click time, to
 * onDialogAction in place of the button index.
 */
package app.registration.country;

import android.content.DialogInterface;
import android.widget.EditText;

public final class InputDialogListener implements DialogInterface.OnClickListener {
		public final DialogCallback callback;
		public final EditText input;

		public InputDialogListener(DialogCallback callback, EditText input) {
			this.callback = callback;
			this.input = input;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			this.callback.onDialogAction(dialog, input.getText().toString());

		}
	}
