/*
 * Click handler for the add-to-existing-contact panel. It builds a ContactImporter from the
 * fragment's found user and stores it as the fragment's contactAction, so later activity results
 * reach it.
 */
package app.contact.info;

import android.view.View;

import app.contact.info.actions.ContactImporter;

public class AddExistingContactClickListener implements View.OnClickListener {
    public final ContactInfoFragment fragment;

    public AddExistingContactClickListener(ContactInfoFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onClick(View view) {
        ContactImporter.ContactActionBuilder actionBuilder = new ContactImporter.ContactActionBuilder();
        actionBuilder.setFoundUser(fragment.foundUser);
        ContactImporter action = actionBuilder.build(fragment);
        fragment.contactAction = action;
    }
}
