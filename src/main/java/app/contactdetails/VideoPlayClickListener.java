/*
 * Plays a contact's video avatar in VideoViewer and clears the contact's key from the registry's
 * idSet, which stops the play animation.
 */
package app.contactdetails;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.jalvatra.contacts.Contact;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import lib.voip.contacts.ContactKey;
import lib.voip.contacts.ContactRegistry;
import unique.packagename.VippieApplication;
import unique.packagename.features.views.VideoViewer;

public class VideoPlayClickListener implements View.OnClickListener {
    public final ContactDetailsFragment fragment;

    public VideoPlayClickListener(ContactDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        final ContactDetailsFragment fragment = this.fragment;
        File file = new File(fragment.contact.videoPath);
        // Streams from avatar/video/<avatarKey> while a download runs or when no local file
        // exists, so a file that is present during a download is not played.
        Uri videoUri = (fragment.videoDownloading || !file.exists()) ? Uri.parse(VippieApplication.getDataManager().getUrl("avatar/video") + "/" + fragment.contact.avatarKey) : Uri.fromFile(file);

        Contact contact = fragment.contact;
        if (ContactRegistry.instance == null) {
            ContactRegistry.instance = new ContactRegistry();
        }
        ContactRegistry contactRegistry = ContactRegistry.instance;
        String key = contact.avatarKey;
        // An empty key is skipped; a key found in idSet is posted on the EventBus as a ContactKey
        // before it is removed.
        if (!TextUtils.isEmpty(key)) {
            if (contactRegistry.idSet.contains(key)) {
                EventBus.getDefault().post(new ContactKey(key));
                contactRegistry.idSet.remove(key);
            }
        }
        // Called after the removal, so updateVideoAnimation finds the key gone and cancels the
        // animation.
        fragment.updateVideoAnimation(contact);

        fragment.startActivity(VideoViewer.newImageIntent(fragment.getContext(), videoUri));
    }
}
