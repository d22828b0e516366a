package app.attachment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipFormattedUri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.features.attachment.MultiAttachmentModel;
import unique.packagename.features.attachment.MultiAttachmentsActivity;

/**
 * Sends the composer's attachments: writes each one's thumbnail next to its file (a small JPEG of
 * the image, or a frame of the video), then sends it to the chat as an image or video event with
 * its caption, as a reply when the composer was opened for one. Runs on its own thread.
 */
public class AttachmentThumbnailTask implements Runnable {
    /** The longest side of an image thumbnail, in pixels. */
    public static final int THUMB_SIZE = 320;

    public final MultiAttachmentsActivity activity;
    public final ArrayList<MultiAttachmentModel> attachments;

    public AttachmentThumbnailTask(MultiAttachmentsActivity activity) {
        this.activity = activity;
        // A copy, so removing pages after the send starts changes nothing here.
        this.attachments = new ArrayList<>(activity.attachments);
    }

    @Override
    public void run() {
        SipFormattedUri target = SipFormattedUri.fromUri(activity.sipUri);
        for (MultiAttachmentModel model : attachments) {
            String path = model.fileUri.getPath();
            writeThumbnail(model, path);
            EventData event = model.mediaType == 3
                    ? VideoAttachmentEventData.fromVideoPath(target, path)
                    : ImageAttachmentEventData.fromImagePath(target, path);
            if (!TextUtils.isEmpty(model.caption)) {
                event.setValue("data5", model.caption);
            }
            if (activity.replayMessage != null) {
                event.replyToKey = activity.replayMessage.getKey();
            }
            event.setType(activity.attachmentType);
            event.send(activity, false);
        }
    }

    /**
     * The thumbnail goes to the model's thumbUri; a file that cannot be decoded gets none.
     */
    public final void writeThumbnail(MultiAttachmentModel model, String path) {
        Bitmap thumb;
        if (model.mediaType == 3) {
            thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= THUMB_SIZE) {
                options.inSampleSize *= 2;
            }
            thumb = BitmapFactory.decodeFile(path, options);
        }
        if (thumb == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(model.thumbUri.getPath());
            thumb.compress(Bitmap.CompressFormat.JPEG, 50, out);
        } catch (IOException e) {
            Log.e("AttachmentThumbnailTask", "cannot write thumbnail " + model.thumbUri, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("AttachmentThumbnailTask", "", e);
                }
            }
        }
    }
}
