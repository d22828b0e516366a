/*
 * Downloads a group chat's video avatar in the background, keyed by the thread's extra number, and
 * hands the result back to the UI thread through GroupVideoDoneRunnable.
 */
package app.contactdetails;

import java.io.File;

import app.chat.threads.ChatThreadStore;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.features.avatar.AvatarManager;

public class GroupVideoDownloadTask implements Runnable {
    public final GroupChatInfoFragment fragment;

    public GroupVideoDownloadTask(GroupChatInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        AvatarManager avatarManager = AvatarManager.getInstance();
        GroupChatThreadData groupChatThreadData = this.fragment.groupThread;
        String threadNumberIpv4 = groupChatThreadData.getExtraNumber();
        AvatarManager.AvatarType videoAvatar = AvatarManager.AvatarType.GROUP_VIDEO;
        int downloadState = avatarManager.downloadAvatar(threadNumberIpv4, videoAvatar, "video");
        if (downloadState == AvatarManager.DOWNLOADED) {
            // A DOWNLOADED result records the number in ChatThreadStore.
            ChatThreadStore.getInstance().add(threadNumberIpv4);
        }

        // Unless the state is 2, any file left at the group video path is deleted, so
        // GroupVideoClickListener falls back to the server URL instead of using that file.
        if (downloadState != 2) {
            File file = new File(AvatarManager.getGroupVideoPath(this.fragment.groupThread.getExtraNumber()));
            if (file.exists()) {
                file.delete();
            }
        }
        GroupChatInfoFragment fragmentUnbox = this.fragment;
        // The UI update is posted only while the fragment is added, because posting it needs
        // getActivity.
        if (fragmentUnbox.isAdded()) {
            fragmentUnbox.getActivity().runOnUiThread(new GroupVideoDoneRunnable(this, fragmentUnbox));
        }
    }
}
