/*
 * Toggles the delivered label in the group chat message info view.
 */
package messages.info;

import android.view.View;

import com.callmama.rcs.R;

public class DeliveredLabelToggleListener implements View.OnClickListener {
    public final GroupChatMessageInfoFragment fragment;
    public final View rootView;

    public DeliveredLabelToggleListener(final GroupChatMessageInfoFragment fragment,
            final View view) {
        this.fragment = fragment;
        this.rootView = view;
    }

    @Override
    public void onClick(final View view) {
        // The label is looked up in the stored root view, not the clicked view; when visible it is
        // hidden here with GONE, otherwise showing it is left to the fragment's
        // setDeliveredLabelVisible.
        final boolean labelVisible = this.rootView.findViewById(
                R.id.message_info_gc_delivered_label).getVisibility() == View.VISIBLE;
        if (labelVisible) {
            this.rootView.findViewById(R.id.message_info_gc_delivered_label).setVisibility(View.GONE);
        } else {
            this.fragment.setDeliveredLabelVisible(this.rootView, true);
        }
    }
}
