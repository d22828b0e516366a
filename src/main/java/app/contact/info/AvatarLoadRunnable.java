/*
 * Loads the found user's full-size avatar from local storage into the fragment's avatar view. It
 * is posted to the fragment's handler once the background avatar fetch in loadContact ends. A file
 * that cannot be decoded falls back to a list icon on the avatar background colour. A missing file
 * falls back to a round contact icon and is logged.
 */
package app.contact.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.callmama.rcs.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import unique.packagename.features.search.FoundUser;
import unique.packagename.util.StorageUtils;
import lib.voip.log.AppLog;

public class AvatarLoadRunnable implements Runnable {
    public final ContactInfoFragment fragment;

    public AvatarLoadRunnable(ContactInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        FoundUser user = fragment.foundUser;
        Context activity = fragment.getActivity();
        ImageView avatarImage = fragment.avatarImage;
        // The path is the avatars storage directory plus the login and ".jpg", so login "ann"
        // gives ".../avatars/ann.jpg".
        String avatarPath = StorageUtils.getStorageDir("avatars/") + user.login + ".jpg";
        try {
            avatarImage.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.avatar_bg_circle));
            AppLog.logger.debug("xxx trying to load avatar in full size");
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(avatarPath));
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                // Closing in finally releases the file even if decoding throws. A close error is
                // ignored because the bitmap has already been read by then.
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            // decodeStream returns null when the file exists but does not hold a decodable image.
            if (bitmap == null) {
                Context context = avatarImage.getContext();
                avatarImage.setImageResource(R.drawable.ic_list_contact);
                avatarImage.setBackgroundColor(context.getResources().getColor(R.color.avatar_bg));
            } else {
                avatarImage.setImageBitmap(bitmap);
            }
        } catch (FileNotFoundException e) {
            avatarImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_contact_round));
            AppLog.logger.error("FoundUser error loading avatar", e);
        }
    }
}
