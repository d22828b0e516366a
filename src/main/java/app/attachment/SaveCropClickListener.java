/*
 * Saves the crop drawn on the current image page. It takes the cropped bitmap from the page's
 * CropImageView and overwrites the attachment's own file with it as JPEG. Only after a successful
 * write does it show the cropped bitmap, turn cropping off and hide the crop bar. Any failure is
 * logged and leaves crop mode as it was.
 */
package app.attachment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.callmama.rcs.R;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.FileOutputStream;
import java.io.IOException;

import app.util.StrUtil;
import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class SaveCropClickListener implements View.OnClickListener {
    public final MultiAttachmentsActivity activity;

    public SaveCropClickListener(MultiAttachmentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final View pagerItem = activity.viewPager.findViewWithTag(
                StrUtil.startBuilder("PagerAdapterItem")
                        .append(activity.viewPager.getCurrentItem()).toString());
        if (pagerItem != null) {
            CropImageView imageView = (CropImageView) pagerItem.findViewById(R.id.image);
            Bitmap bitmap = imageView.getCroppedBitmap();

            // The crop replaces the original file at the attachment's path; no separate copy is
            // made.
            Uri uri = activity.attachments.get(activity.viewPager.getCurrentItem()).fileUri;

            // Save cropped image
            boolean saved = false;
            // The write holds the activity's monitor, so it cannot interleave with other code that
            // also synchronizes on the activity.
            synchronized (activity) {
                FileOutputStream out = null;
                try {
                    try {
                        out = new FileOutputStream(uri.getPath());
                        // saved takes compress's own result, so a compress that returns false also
                        // keeps crop mode open.
                        saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (Exception e) {
                        Log.e("MultiAttachmentActivity", "problem with saving bitmap", e);
                    }
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // A failed close counts as a failed save even when compress reported
                            // success.
                            saved = false;
                            Log.e("MultiAttachmentActivity", "problem with saving bitmap", e);
                        }
                    }
                }
            }

            // The view shows the crop and crop mode ends only once saving succeeded; errors are logged.
            if (saved) {
                imageView.setImageBitmap(bitmap);
                imageView.setCropEnabled(false);
                activity.cropBar.setVisibility(View.GONE);
            }
        }
    }
}
