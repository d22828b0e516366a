/*
 * Deletes every pending attachment file, plus the thumbnail file for media type 3, and then closes
 * the activity. Failed deletes are ignored.
 */
package app.attachment;

import android.view.View;

import java.io.File;

import unique.packagename.features.attachment.MultiAttachmentModel;
import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class DiscardClickListener implements View.OnClickListener {
    public final MultiAttachmentsActivity activity;

    public DiscardClickListener(MultiAttachmentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        for (MultiAttachmentModel model : activity.attachments) {
            new File(model.fileUri.getPath()).delete();

            // Only models with mediaType 3 have a thumbUri deleted; the others are not assumed to
            // have one.
            if (model.mediaType == 3) {
                new File(model.thumbUri.getPath()).delete();
            }
        }
        activity.finish();
    }
}
