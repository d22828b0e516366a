/*
 * Toggles the read label in the group chat message info view together with the delivered label.
 */
package messages.info;

import android.view.View;

import com.callmama.rcs.R;

public class ReadLabelToggleListener implements View.OnClickListener {
    public final GroupChatMessageInfoFragment fragment;
    public final View rootView;

    public ReadLabelToggleListener(final GroupChatMessageInfoFragment fragment, final View view) {
        this.fragment = fragment;
        this.rootView = view;
    }

    @Override
    public void onClick(final View view) {
        final boolean readLabelVisible = this.rootView.findViewById(
                R.id.message_info_gc_read_label).getVisibility() == View.VISIBLE;
        // Both labels are looked up in the stored root view; hiding read also hides delivered, and
        // showing read also shows delivered, so the two labels change together on this click.
        if (readLabelVisible) {
            this.fragment.setDeliveredLabelVisible(this.rootView, false);
            this.rootView.findViewById(R.id.message_info_gc_read_label).setVisibility(View.GONE);
        } else {
            this.fragment.setReadLabelVisible(this.rootView, true);
            this.fragment.setDeliveredLabelVisible(this.rootView, true);
        }
    }
}
