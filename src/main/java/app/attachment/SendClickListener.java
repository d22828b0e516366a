package app.attachment;

import android.view.View;

import unique.packagename.features.attachment.MultiAttachmentsActivity;

/**
 * Tap on the trailing button cell offers more attachments (camera photo, video, gallery). The
 * callback must be an ActivityHolder for the cast.
 */
public class SendClickListener implements View.OnClickListener {
    public final MultiAttachmentAdapter adapter;

    public SendClickListener(MultiAttachmentAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        MultiAttachmentsActivity.showSourceDialog(((ActivityHolder) adapter.callback).activity);
    }
}
