/*
 * Wraps a MultiAttachmentsActivity as its Callback, so adapters that hold only the callback can
 * cast back to the activity.
 */
package app.attachment;

import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class ActivityHolder implements MultiAttachmentsActivity.Callback {
    public final MultiAttachmentsActivity activity;

    public ActivityHolder(MultiAttachmentsActivity activity) {
        this.activity = activity;
    }
}
