/*
 * Contact details dialog for one SIP address, optionally matched to an address-book contact
 * through a lookup key in the arguments. When the contact has a video path, it shows a video
 * preview with a play button. If that file is missing locally, it downloads the video on a
 * background thread through VideoAvatarDownloadTask, which reloads the preview through
 * reloadAvatar when done; otherwise it shows the still avatar. The actions row holds chat and call
 * buttons, a video call button unless sipUri.paid is set, and a contact info button when a contact
 * was found. The arguments must carry EXTRA_URI, since onCreateView and createActions read sipUri
 * directly.
 */
package app.contactdetails;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.callmama.rcs.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.contact.info.ContactRepository;
import lib.voip.contacts.ContactRegistry;
import util.StringUtils;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.features.views.ImageViewer;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Contact info dialog fragment.
 */

public class ContactDetailsFragment extends ContactDetailsDialogBase {

    /**
     * Target of calls and chats, read from EXTRA_URI; its displayName is shown when no contact
     * matched.
     */
    public SipFormattedUri sipUri;
    /**
     * Null when EXTRA_CONTACT_LOOKUP_KEY is missing or empty; the video path, the info action and
     * the avatar click are reached only with a non-null contact.
     */
    public Contact contact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String con_id = getArguments().getString("EXTRA_CONTACT_LOOKUP_KEY");
        if (!TextUtils.isEmpty(con_id)) {
            ContactRepository repo = StringUtils.contacts;
            contact = repo.findByLookupKey(con_id);
        }

        sipUri = getArguments().getParcelable("EXTRA_URI");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call inflates the layout and binds the view fields used below.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        String name;
        if (contact == null) {
            name = sipUri.displayName;
        } else {
            name = contact.displayName;
        }

        // No contact or an empty videoPath gives the still avatar; a non-empty videoPath gives the
        // video section.
        if (contact == null) {
            showAvatar();
        } else {
            if (!TextUtils.isEmpty(contact.videoPath)) {
                setVideoMode(true);

                if (!TextUtils.isEmpty(contact.videoPath)) {
                    videoIndicator.setImageResource(R.drawable.play_arrow_white);
                    updateVideoAnimation(contact);
                    loadAvatarImage();

                    // A missing local file means the video must be fetched; videoDownloading is
                    // set before the thread starts, so a play click in the meantime streams the
                    // server copy.
                    File file = new File(contact.videoPath);
                    if (!file.exists()) {
                        videoDownloading = true;
                        new Thread(new VideoAvatarDownloadTask(this)).start();
                    }

                    videoButton.setOnClickListener(new VideoPlayClickListener(this));
                }
            } else {
                showAvatar();
            }
        }

        nameView.setText(name);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public List<ActionItem> createActions() {
        List<ActionItem> items;
        if (sipUri.paid) {
            items = new ArrayList<>();
            ActionItem actionItem = new ActionItem();
            actionItem.iconRes = R.drawable.contact_info_free_chat;
            actionItem.clickListener = new ChatOpenClickListener(this);
            items.add(actionItem);

            actionItem = new ActionItem();
            actionItem.iconRes = R.drawable.contact_info_free_call;
            actionItem.clickListener = new AudioCallClickListener(this);
            items.add(actionItem);
        } else {
            items = new ArrayList<>();
            ActionItem actionItem = new ActionItem();
            actionItem.iconRes = R.drawable.contact_info_free_chat;
            actionItem.clickListener = new ChatOpenClickListener(this);
            items.add(actionItem);

            actionItem = new ActionItem();
            actionItem.iconRes = R.drawable.contact_info_free_call;
            actionItem.clickListener = new AudioCallClickListener(this);
            items.add(actionItem);

            actionItem = new ActionItem();
            actionItem.iconRes = R.drawable.contact_info_free_video;
            actionItem.clickListener = new VideoCallClickListener(this);
            items.add(actionItem);
        }

        if (contact != null) {
            ActionItem actionItem = new ActionItem();
            actionItem.iconRes = R.drawable.ic_info;
            actionItem.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the full contact screen by contact id.
                    Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
                    intent.putExtra("EXTRA_CONTACT_ID", contact.id);
                    startActivity(intent);
                }
            };
            items.add(actionItem);
        }

        return items;
    }

    /**
     * Switches to the still avatar and loads the contact's avatar URL, or null when there is no
     * contact, using the list contact display options.
     */
    public final void showAvatar() {
        setVideoMode(false);
        if (contact == null) {
            imageLoader.displayImage(null, avatarView, AppImageLoader.listContactRgbOptions);
        } else {
            imageLoader.displayImage(contact.avatarUrl, avatarView, AppImageLoader.listContactRgbOptions);
        }
        // A tap opens the full-size image only when there is a contact with an avatar URL;
        // otherwise the click does nothing.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contact != null && contact.avatarUrl != null) {
                    startActivity(ImageViewer.newImageIntent(getContext(), Uri.parse(contact.avatarUrl)));
                }
            }
        });
    }

    /**
     * The video section and the avatar are never visible together.
     */
    public final void setVideoMode(boolean flag) {
        if (flag) {
            videoSection.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
        } else {
            videoSection.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the downloaded video file as the preview source when it exists, and the remote preview
     * URL otherwise; reloadAvatar calls this again after a download, so the preview switches to
     * the local file. It needs a non-null contact that has a videoPath.
     */
    public final void loadAvatarImage() {
        String previewSource;
        File videoFile = new File(contact.videoPath);
        if (videoFile.exists()) {
            previewSource = contact.videoPath;
        } else {
            previewSource = contact.videoPreviewUrl;
        }
        imageLoader.displayImage(previewSource, videoButton, AppImageLoader.sampledRgbOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

        });
    }

    /**
     * Starts the profile_video_play animation on the indicator when the contact's avatarKey is in
     * the registry's idSet, and otherwise cancels any running animation; the registry is created
     * on first use. VideoPlayClickListener removes the key and then calls this again, which stops
     * the animation.
     */
    public final void updateVideoAnimation(Contact contact) {
        if (ContactRegistry.instance == null) {
            ContactRegistry.instance = new ContactRegistry();
        }
        if (ContactRegistry.instance.idSet.contains(contact.avatarKey)) {
            videoIndicator.clearAnimation();
            videoAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.profile_video_play);
            videoIndicator.startAnimation(videoAnimation);
        } else {
            if (videoAnimation != null) {
                videoAnimation.cancel();
                videoIndicator.clearAnimation();
            }
        }
    }

    /**
     * Static entry point that VideoDownloadDoneRunnable uses on the UI thread after a download.
     */
    public static void reloadAvatar(ContactDetailsFragment fragment) {
        fragment.loadAvatarImage();
    }
}
