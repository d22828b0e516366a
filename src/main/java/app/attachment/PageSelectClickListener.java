/*
 * Jumps the attachment pager to the tapped thumbnail's position; the adapter's callback must be an
 * ActivityHolder.
 */
package app.attachment;

import android.view.View;

public class PageSelectClickListener implements View.OnClickListener {
    public final MultiAttachmentAdapter adapter;

    public final int position;

    public PageSelectClickListener(MultiAttachmentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ((ActivityHolder) adapter.callback).activity.viewPager.setCurrentItem(position);
    }
}
