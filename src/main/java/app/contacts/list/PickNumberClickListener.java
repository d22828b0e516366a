package app.contacts.list;

import android.view.View;

/**
 * The typed-number row under a phone picker's list: picks the number as typed.
 */
public class PickNumberClickListener implements View.OnClickListener {
	public final ContactListFragment fragment;

	public PickNumberClickListener(ContactListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (fragment.footerView != null) {
			fragment.pickNumber(fragment.footerView.getText(), null);
		}
	}
}
