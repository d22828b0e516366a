/*
 * Plays a group chat's video avatar from GroupChatInfoFragment, preferring the local file and
 * falling back to the server.
 */
package app.contactdetails;

import android.net.Uri;

import unique.packagename.features.avatar.AvatarManager;
import android.view.View;

import java.io.File;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.features.views.VideoViewer;

public class GroupVideoClickListener implements View.OnClickListener {
    public final GroupChatInfoFragment fragment;

    public GroupVideoClickListener(GroupChatInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        final GroupChatInfoFragment fragment = this.fragment;
        // The local file is used only when no download is running and the file exists at the path
        // for the thread's extra number; otherwise the server URL groupchat/<thread number>/video
        // is streamed.
        Uri uri = !fragment.videoDownloading && new File(AvatarManager.getGroupVideoPath(fragment.groupThread.getExtraNumber())).exists() ?
                Uri.fromFile(new File(AvatarManager.getGroupVideoPath(fragment.groupThread.getExtraNumber()))) :
                Uri.parse(
                        VippieApplication.getDataManager().getUrl("groupchat/")
                                + fragment.groupThread.number + "/"
                                + "video");

        GroupChatThreadData groupChatThreadData = fragment.groupThread;
        // The thread is changed before updatePlayAnimation receives it, and the viewer starts
        // afterwards.
        groupChatThreadData.setNotificationsEnabled(true);
        fragment.updatePlayAnimation(groupChatThreadData);
        fragment.startActivity(VideoViewer.newImageIntent(fragment.getContext(), uri));
    }
}
