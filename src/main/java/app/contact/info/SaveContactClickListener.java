/*
 * Click handler for the save-as-new-contact panel. It fills a ContactImporter from the found user
 * and launches its add intent with request code 11. The importer is kept as the fragment's
 * contactAction to receive the result.
 */
package app.contact.info;

import android.text.TextUtils;
import android.view.View;

import app.contact.info.actions.ContactImporter;
import unique.packagename.features.search.FoundUser;

public class SaveContactClickListener implements View.OnClickListener {
    public final ContactInfoFragment fragment;

    public SaveContactClickListener(ContactInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        ContactImporter action = new ContactImporter(null);
        FoundUser user = fragment.foundUser;
        String phone = user.phoneNumber;

        // A non-empty number without a leading plus gets one, so "4812345" becomes "+4812345". An
        // empty number stays as it is.
        if (!TextUtils.isEmpty(phone)
                && !phone.startsWith("+")) {
            phone = "+" + phone;
        }
        action.phone = phone;
        String name;

        if (!TextUtils.isEmpty(user.userName)) {
            name = user.userName;
        } else {
            name = user.firstName + " " + user.lastName;
        }
        action.name = name;
        action.email = user.email;

        fragment.startActivityForResult(action.createAddIntent(), 11);
        fragment.contactAction = action;
    }
}
