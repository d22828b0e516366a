/*
 * Keeps each attachment's caption in its model by copying the caption field into the attachment at
 * the pager's current page on every text change. PageChangeListener writes the stored caption back
 * into the field when the page changes.
 */
package app.attachment;

import android.text.Editable;
import android.text.TextWatcher;

import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class CaptionTextWatcher implements TextWatcher {
    public final MultiAttachmentsActivity activity;

    public CaptionTextWatcher(MultiAttachmentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The copy is skipped while the pager has no child views yet.
        if (activity.viewPager.getChildCount() > 0) {
            int position = activity.viewPager.getCurrentItem();
            activity.attachments.get(position).caption = activity.captionView.getText().toString();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
