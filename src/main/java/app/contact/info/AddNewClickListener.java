package app.contact.info;

import android.text.TextUtils;
import android.view.View;

import app.contact.info.actions.ContactImporter;
import unique.packagename.features.search.FoundUser;

/**
 * Opens the system's new-contact screen filled with the found user's number, name and email. The
 * importer handles the result; on the next resume the page checks whether the user became a
 * contact.
 */
public class AddNewClickListener implements View.OnClickListener {
    public final FoundUserInfoFragment fragment;

    public AddNewClickListener(FoundUserInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        FoundUser user = fragment.foundUser;
        ContactImporter importer = new ContactImporter(fragment);
        String phone = user.phoneNumber;
        if (!TextUtils.isEmpty(phone) && !phone.startsWith("+")) {
            phone = "+" + phone;
        }
        importer.phone = phone;
        importer.name = !TextUtils.isEmpty(user.userName) ? user.userName : (user.firstName + " " + user.lastName).trim();
        importer.email = user.email;
        fragment.activityResultHandler = importer;
        fragment.resumePending = true;
        fragment.startActivityForResult(importer.createAddIntent(), ContactImporter.REQUEST_ADD);
    }
}
