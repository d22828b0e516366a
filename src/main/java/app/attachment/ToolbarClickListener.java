package app.attachment;

import android.view.View;

import unique.packagename.features.attachment.MultiAttachmentsActivity;

/**
 * The send button: sends the attachments with their captions and closes the screen.
 */
public class ToolbarClickListener implements View.OnClickListener {
    public final MultiAttachmentsActivity activity;

    public ToolbarClickListener(MultiAttachmentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MultiAttachmentsActivity.sendAndFinish(activity);
    }
}
