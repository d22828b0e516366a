/*
 * UI-thread step after VideoAvatarDownloadTask: it clears the download flag, then reloads the
 * preview only if the fragment is still added.
 */
package app.contactdetails;

public class VideoDownloadDoneRunnable implements Runnable {
    public final VideoAvatarDownloadTask task;
    public final ContactDetailsFragment fragment;

    public VideoDownloadDoneRunnable(VideoAvatarDownloadTask task, ContactDetailsFragment fragment) {
        this.task = task;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        task.fragment.videoDownloading = false;
        if (fragment.isAdded()) {
            ContactDetailsFragment.reloadAvatar(task.fragment);
        }
    }
}
