package app.core.contacts.add;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callmama.rcs.R;

import app.core.BaseFragment;
import unique.packagename.contacts.add.AddContactActivity;

/**
 * The "create" tab of the add-contact screen: opens the system's new-contact screen, whose saved
 * contact the screen then imports.
 */
public class CreateContactFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_contact_fragment, container, false);
		view.findViewById(R.id.create_contact_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof AddContactActivity) {
					AddContactActivity.startPicker((AddContactActivity) getActivity());
				}
			}
		});
		return view;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.add_contact_create_tab);
	}
}
