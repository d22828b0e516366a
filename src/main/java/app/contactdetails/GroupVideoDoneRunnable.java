/*
 * Runs on the UI thread after GroupVideoDownloadTask ends: it clears the download flag and
 * refreshes the avatar if the fragment is still added.
 */
package app.contactdetails;

public class GroupVideoDoneRunnable implements Runnable {
    public final GroupVideoDownloadTask task;
    public final GroupChatInfoFragment fragment;

    public GroupVideoDoneRunnable(GroupVideoDownloadTask task, GroupChatInfoFragment fragment) {
        this.task = task;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The flag is cleared even when the fragment has been detached.
        task.fragment.videoDownloading = false;
        GroupChatInfoFragment fragmentUnbox = this.fragment;
        if (fragmentUnbox.isAdded()) {
            GroupChatInfoFragment.refreshAvatar(task.fragment);
        }
    }
}
