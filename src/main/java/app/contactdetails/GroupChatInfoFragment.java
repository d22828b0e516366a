/*
 * Shows a group chat on the contact-details dialog. onCreate looks up the group thread from the
 * "group_id" argument and keeps it in groupThread, which onCreateView, both action listeners and
 * the avatar helpers read later. A group with an extra number gets the video section: a play
 * arrow, an animation chosen by updatePlayAnimation and a preview drawn by loadAvatar. When the
 * group video file is not on disk, a background download task also starts. Any other group gets a
 * still avatar from storage that opens in the image viewer when tapped.
 */
package app.contactdetails;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.callmama.rcs.R;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import app.chat.threads.ChatThreadStore;
import app.core.chat.group.GroupChatThreadStore;

public class GroupChatInfoFragment extends ContactDetailsDialogBase {

    /**
     * Set in onCreate. onCreateView and both action listeners check it for null before use, while
     * loadAvatar and updatePlayAnimation read it without a check.
     */
    public GroupChatThreadData groupThread;

    /**
     * Builds two actions: open the group chat and open the group info screen. Each listener does
     * nothing while groupThread is null. Otherwise it starts the target activity and then finishes
     * the host activity.
     */
    @Override
    public List<ActionItem> createActions() {
        List<ActionItem> actions = new ArrayList<ActionItem>();

        ActionItem freeChatItem = new ActionItem();
        freeChatItem.iconRes = R.drawable.contact_info_free_chat;
        freeChatItem.clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (groupThread == null) {
                    return;
                }
                // The chat screen is opened by the thread's number, while the info screen below
                // receives the whole thread object.
                Intent intent = GroupChatActivity.createIntent(getContext(), groupThread.number);
                startActivity(intent);
                getActivity().finish();
            }
        };
        actions.add(freeChatItem);

        ActionItem groupInfoItem = new ActionItem() ;
        groupInfoItem.iconRes = R.drawable.ic_info;
        groupInfoItem.clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (groupThread == null) {
                    return;
                }
                Intent intent = GroupChatInfoActivity.createIntent(getContext(), groupThread);
                startActivity(intent);
                getActivity().finish();
            }
        };
        actions.add(groupInfoItem);
        return actions;
    }

    /**
     * Starts the play animation when the group's extra number is not in ChatThreadStore, and stops
     * it when it is. Any animation already on the indicator is cleared before a fresh one is
     * loaded and started.
     */
    public final void updatePlayAnimation(GroupChatThreadData groupThread) {
        String grMms = groupThread.getExtraNumber();
        final boolean isInMainBus = ChatThreadStore.getInstance().contains(grMms);
        if (!isInMainBus) {
            videoIndicator.clearAnimation();
            videoAnimation = AnimationUtils
                    .loadAnimation(getContext(), R.anim.profile_video_play);
            videoIndicator.startAnimation(videoAnimation);
        } else {
            // In this file videoAnimation is assigned only in the branch above, and this check
            // covers the case where no animation was ever started.
            if (videoAnimation != null) {
                videoAnimation.cancel();
                videoIndicator.clearAnimation();
            }
        }
    }

    /**
     * Exactly one of the video section and the still avatar is visible, and GONE also takes the
     * hidden one out of the layout.
     */
    public final void showContentView(boolean isGroupVideo) {
        if (isGroupVideo) {
            videoSection.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
        } else {
            videoSection.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static wrapper that reloads the preview image of the given fragment through loadAvatar.
     */
    public static void refreshAvatar(GroupChatInfoFragment self) {
        self.loadAvatar();
    }

    /**
     * Picks the preview source in order. It uses the group video file when it exists on disk, then
     * the video thumbnail path when the extra number is non-empty, and otherwise leaves the path
     * empty. groupThread must already be loaded, because it is read without a null check.
     */
    public final void loadAvatar() {
        String videoPath = AvatarManager.getGroupVideoPath(groupThread.getExtraNumber());
        String path = "";
        if (new File(videoPath).exists()) {
            path = videoPath;
        } else {
            String grMms = groupThread.getExtraNumber();
            if(!TextUtils.isEmpty(grMms)){
                path = AvatarManager.getGroupVideoThumbPath(grMms);
            }
        }

        // All four listener callbacks are empty, so no loading outcome triggers further work here.
        AppImageLoader.getInstance().displayImage(path, videoButton, AppImageLoader.sampledRgbOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            }

            @Override
            public void onLoadingStarted(String s, View view) {
                // do nothing
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                // do nothing
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // do nothing
            }
        });
    }

    /**
     * The fragment's arguments must carry a "group_id" string. The thread is resolved here, before
     * any view is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String groupId = getArguments().getString("group_id");
        groupThread = GroupChatThreadStore.getInstance().getThread(getContext(), groupId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // When groupThread is null, none of the views below are filled. An empty thread name falls
        // back to the generic group chat title.
        if (groupThread != null) {
            nameView.setText(TextUtils.isEmpty(groupThread.name) ?
                    getString(R.string.msg_threads_group_chat) : groupThread.name);

            // A thread with an extra number selects the video section over the still avatar.
            if (groupThread.hasExtraNumber()) {
                showContentView(true);

                if(groupThread.hasExtraNumber()){
                    videoIndicator.setImageResource(R.drawable.play_arrow_white);

                    updatePlayAnimation(groupThread);

                    loadAvatar();

                    // The download starts only when the video file is missing, which is also the
                    // case where loadAvatar fell back to the thumbnail path.
                    File file = new File(AvatarManager.getGroupVideoPath(groupThread.getExtraNumber()));
                    if(!file.exists()){
                        // The flag is raised before the thread starts, so it is already true when
                        // the download task begins running.
                        videoDownloading = true;
                        new Thread(new GroupVideoDownloadTask(GroupChatInfoFragment.this)).start();
                    }
                    videoSection.setOnClickListener(new GroupVideoClickListener(GroupChatInfoFragment.this));
                }

            } else {
                showContentView(false);
                if(groupThread == null){
                    AppImageLoader.getInstance().displayImage(null, avatarView, AppImageLoader.listContactOptions);
                } else {
                    // The avatar is read from avatars/<number>.jpg under the storage path, so
                    // number 12345 gives .../avatars/12345.jpg. The same path goes to the click
                    // listener, so a tap opens that file.
                    String ava = StorageUtils.getStoragePath("avatars/") + groupThread.number + ".jpg";
                    AppImageLoader.getInstance().displayImage(ava, avatarView);
                    avatarView.setOnClickListener(new ImageClickListener(this, ava));
                }

            }
        }

        return rootView;
    }
}
