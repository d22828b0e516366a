/*
 * Handles taps on an item in the attachment selection list. In selection mode a tap toggles the
 * item's position in the adapter's selectedPositions, and clearing the last one leaves selection
 * mode. Outside selection mode the tap returns the item's URI as an OK result under
 * "key_result_uri" and finishes the host activity.
 */
package app.attachment.selection;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.View;

public class ItemSelectClickListener implements View.OnClickListener {
    public final AttachmentSelection.SelectionAdapter adapter;
    public final int position;
    public final AttachmentSelection.AttachmentItem attachment;

    public ItemSelectClickListener(AttachmentSelection.SelectionAdapter adapter, int position, AttachmentSelection.AttachmentItem attachment) {
        this.adapter = adapter;
        this.position = position;
        this.attachment = attachment;
    }

    @Override
    public void onClick(View v) {
        if (adapter.selectionMode) {
            final int pos = position;
            SparseBooleanArray selectedPositions = adapter.selectedPositions;
            if (selectedPositions.get(pos, false)) {
                adapter.selectedPositions.delete(pos);
            } else {
                adapter.selectedPositions.put(pos, true);
            }

            // Selection mode stays on only while at least one position is selected.
            adapter.selectionMode = adapter.selectedPositions.size() > 0;
            // Only this row is redrawn, so other rows keep their state.
            adapter.notifyItemChanged(pos);
        } else {
            final String attachmentUriStr = attachment.uri;
            Intent resultIntent = new Intent();
            resultIntent.putExtra("key_result_uri", Uri.parse(attachmentUriStr));
            adapter.fragment.getActivity().setResult(Activity.RESULT_OK, resultIntent);
            adapter.fragment.getActivity().finish();
        }
    }
}
