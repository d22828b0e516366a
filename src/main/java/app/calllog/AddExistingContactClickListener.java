package app.calllog;

import android.view.View;

import app.contact.info.actions.ContactImporter;

/**
 * Lets the user pick an existing contact to add the call's number to; the importer takes the
 * picked contact through the fragment's onActivityResult.
 */
public class AddExistingContactClickListener implements View.OnClickListener {
	public final CallsLogInfoFragment fragment;

	public AddExistingContactClickListener(CallsLogInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		ContactImporter importer = new ContactImporter(fragment);
		importer.phone = fragment.eventData.number;
		importer.name = fragment.eventData.name;
		fragment.resultHandler = importer;
		fragment.startActivityForResult(importer.createPickIntent(), ContactImporter.REQUEST_PICK);
	}
}
