/*
 * Click handler that opens one fixed image path in the viewer, launched from the group info
 * fragment it was built with.
 */
package app.contactdetails;

import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import unique.packagename.features.views.ImageViewer;

/**
 * Opens the given image in the image viewer.
 */
public class ImageClickListener implements View.OnClickListener {
    public final GroupChatInfoFragment fragment;
    public final String imagePath;

    public ImageClickListener(GroupChatInfoFragment fragment, String imagePath) {
        this.fragment = fragment;
        this.imagePath = imagePath;
    }

    @Override
    public void onClick(View v) {
        // The path is parsed into a Uri only at click time, and the activity is started through
        // the fragment.
        Fragment fragment = this.fragment;
        fragment.startActivity(ImageViewer.newImageIntent(
                fragment.getContext(), Uri.parse(imagePath)));
    }
}
