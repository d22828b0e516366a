package app.attachment;

import android.content.DialogInterface;

import unique.packagename.features.attachment.MultiAttachmentsActivity;

/**
 * The source chosen in the add-attachment dialog, in the order it lists them: camera photo, camera
 * video, gallery.
 */
public class AttachmentDialogClickListener implements DialogInterface.OnClickListener {
    public final MultiAttachmentsActivity activity;

    public AttachmentDialogClickListener(MultiAttachmentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                MultiAttachmentsActivity.startImageCapture(activity);
                break;
            case 1:
                MultiAttachmentsActivity.startVideoCapture(activity);
                break;
            case 2:
                MultiAttachmentsActivity.openMediaPicker(activity);
                break;
        }
    }
}
