package app.ui.presence;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Gives a field the focus and opens the keyboard for it (posted after a screen change, when the
 * field can take the focus).
 */
public class FocusRunnable implements Runnable {

	public final View view;

	public FocusRunnable(View view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
