/*
 * Enables or disables one view depending on whether every registered text field holds non-blank
 * text. Fields are added to editTexts and attach the shared watcher, and each text change triggers
 * validate.
 */
package app.chat;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ChatFormValidator {

	/**
	 * A set, so a field registered twice is checked once; the copy-on-write set lets validate
	 * iterate while fields are added or removed.
	 */
	public final Set<EditText> editTexts = new CopyOnWriteArraySet<EditText>();
	public View view;

	public final TextWatcher watcher = new FieldWatcher();

	public ChatFormValidator(View view) {
		this.view = view;
	}

	/**
	 * Starts from true and stops at the first blank field. An empty set therefore leaves the view
	 * enabled. For example, fields "abc" and "  " disable it.
	 */
	public final void validate() {
		boolean result = true;
		for (EditText et : this.editTexts) {
			String s = et.getText().toString();
			// Trimming makes whitespace-only input count as empty.
			if (s.trim().equals("")) {
				result = false;
				break;
			}
		}

		if (result) {
			view.setEnabled(true);
		} else {
			view.setEnabled(false);
		}
	}

	public class FieldWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Runs on every edit, so the view's state follows the text as it is typed.
			validate();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
