package app.contact.info;

import android.app.Activity;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import unique.packagename.contacts.ContactInfoActivity;
import util.StringUtils;

/**
 * Runs when the found-user page comes back from the new-contact screen: once the user's number
 * belongs to a contact, the contact's own page replaces this one.
 */
public class PendingResumeRunnable implements Runnable {
    public final FoundUserInfoFragment fragment;

    public PendingResumeRunnable(FoundUserInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Activity activity = fragment.getActivity();
        String number = fragment.foundUser.phoneNumber;
        if (activity == null || TextUtils.isEmpty(number)) {
            return;
        }
        Contact contact = StringUtils.contactSource.findByNumber(number, false);
        if (contact != null && contact.id >= 0) {
            activity.startActivity(ContactInfoActivity.intentForContact(activity, contact));
            activity.finish();
        }
    }
}
