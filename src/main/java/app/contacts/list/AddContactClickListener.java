/*
 * Click handler that opens the add-contact screen, starting the activity through the list fragment
 * it was built with.
 */
package app.contacts.list;

import android.content.Intent;
import android.view.View;

import unique.packagename.contacts.add.AddContactActivity;

public class AddContactClickListener implements View.OnClickListener {
	public final ContactListFragment fragment;

	public AddContactClickListener(ContactListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.startActivity(new Intent(fragment.getActivity(), AddContactActivity.class));
	}
}
