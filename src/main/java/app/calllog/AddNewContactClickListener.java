package app.calllog;

import android.view.View;

import app.contact.info.actions.ContactImporter;

/**
 * Opens the system's new-contact screen filled with the call's number and name; the importer
 * takes the result through the fragment's onActivityResult.
 */
public class AddNewContactClickListener implements View.OnClickListener {
	public final CallsLogInfoFragment fragment;

	public AddNewContactClickListener(CallsLogInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		ContactImporter importer = new ContactImporter(fragment);
		importer.phone = fragment.eventData.number;
		importer.name = fragment.eventData.name;
		fragment.resultHandler = importer;
		fragment.startActivityForResult(importer.createAddIntent(), ContactImporter.REQUEST_ADD);
	}
}
