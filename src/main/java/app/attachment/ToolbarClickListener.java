package app.attachment;

import android.view.View;

import unique.packagename.features.attachment.MultiAttachmentsActivity;

/**
 * Routes the toolbar navigation tap through handleBack, the same path as other callers of that
 * method.
 */
public class ToolbarClickListener implements View.OnClickListener {
    public final MultiAttachmentsActivity activity;

    public ToolbarClickListener(MultiAttachmentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MultiAttachmentsActivity.handleBack(activity);
    }
}
