/*
 * Downloads a contact's video avatar in the background from the avatar/video endpoint, naming it
 * by the contact's avatarKey and sending account credentials in a multipart body. When finished,
 * it posts VideoDownloadDoneRunnable to the UI thread so the fragment clears its download flag and
 * reloads the preview.
 */
package app.contactdetails;

import java.io.File;

import org.apache.http.entity.mime.MultipartEntity;

import app.settings.callbacks.SettingsMarker;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;

public class VideoAvatarDownloadTask implements Runnable {
    public final ContactDetailsFragment fragment;

    public VideoAvatarDownloadTask(ContactDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        AvatarManager avatarManager = AvatarManager.getInstance();
        String fname = this.fragment.contact.avatarKey;
        AppLog.instance.debug("AvatarManager downloadVideoAvatar() started");
        MultipartEntity entity = new MultipartEntity();
        SettingsMarker accountSettings = VippieApplication.getAccount();
        try {
            // A credentials failure is only logged, and the request is still sent without them.
            avatarManager.addCredentials(accountSettings, entity);
        } catch (Exception e) {
            AppLog.instance.error(e);
        }
        String fpath = VippieApplication.getDataManager().getUrl("avatar/video") + "/" + fname;
        AvatarManager.AvatarType videoAvatar = AvatarManager.AvatarType.VIDEO;
        int downloadState = avatarManager.executeAvatarRequest(fname, videoAvatar, entity, fpath, true, false);

        // Unless the state is 2, the file at the contact's videoPath is deleted, so the preview
        // and VideoPlayClickListener use the server copy.
        if (downloadState != 2) {
            File file = new File(this.fragment.contact.videoPath);
            if (file.exists()) {
                file.delete();
            }
        }
        ContactDetailsFragment fragmentUnbox = this.fragment;
        // Skipped when the fragment was detached during the download; videoDownloading then stays
        // true on that instance.
        if(fragmentUnbox.isAdded()) {
            fragmentUnbox.getActivity().runOnUiThread(new VideoDownloadDoneRunnable(this, fragmentUnbox));
        }
    }
}
