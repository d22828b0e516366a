/*
 * Feeds a horizontal strip of square attachment thumbnails followed by one pick cell. Tapping a
 * thumbnail jumps the pager to that attachment through PageSelectClickListener, and tapping the
 * pick cell opens the source dialog through SendClickListener. Both listeners cast callback to
 * ActivityHolder, so the callback passed in must be one.
 */
package app.attachment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.callmama.rcs.R;

import java.util.ArrayList;

import unique.packagename.features.attachment.MultiAttachmentModel;
import unique.packagename.features.attachment.MultiAttachmentsActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.util.imageloader.AppImageLoader;

public class MultiAttachmentAdapter extends RecyclerView.Adapter {
    public ArrayList<MultiAttachmentModel> attachments;
    /**
     * This must be an ActivityHolder, because both click listeners cast it to reach the activity.
     */
    public MultiAttachmentsActivity.Callback callback;
    public final float thumbnailSize;

    /**
     * With 4 attachments there are 5 cells, the last being the pick cell. With 9 attachments there
     * are 10 cells, positions 0 to 8 plus the pick cell at 9. From 10 attachments on, all 10 cells
     * hold attachments and the pick cell is no longer shown.
     */
    @Override
    public int getItemCount() {
        // One extra slot for the pick button, at most 10 items
        int itemCount = attachments.size() + 1;
        return itemCount >= 10 ? 10 : itemCount;
    }

    public MultiAttachmentAdapter(ArrayList<MultiAttachmentModel> attachments, float thumbnailSize, MultiAttachmentsActivity.Callback cb) {
        this.attachments = attachments;
        callback = cb;
        this.thumbnailSize = thumbnailSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View rootView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.multi_attachment_item, parent, false);
        final ThumbnailHolder viewHolder = new ThumbnailHolder(rootView);
        // thumbnailSize is truncated to whole dp and converted to pixels. It sets a square size on
        // the thumbnail, for example 64.7 gives 64 dp.
        int size = MyFirebaseMessagingService.PushHelpers.dpToPx(parent.getContext(), (int) thumbnailSize);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        viewHolder.thumbnail.setLayoutParams(layoutParams);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ThumbnailHolder holder = (ThumbnailHolder) viewHolder;
        // The background is reset to transparent for attachment cells because recycled holders may
        // still carry the pick cell's framed background.
        if (position < attachments.size()) {
            AppImageLoader imageLoader = AppImageLoader.getInstance();

            holder.thumbnail.setBackgroundColor(ContextCompat.getColor(holder.thumbnail.getContext(),
                    R.color.transparent));
            imageLoader.displayImage(
                    attachments.get(position).fileUri.getPath(),
                    holder.thumbnail);
            holder.thumbnail.setOnClickListener(new PageSelectClickListener(this, position));
        } else {
            holder.thumbnail.setImageResource(R.drawable.btn_pick_1);
            holder.thumbnail.setBackgroundResource(R.drawable.frame_rounded_black_white_bg);
            holder.thumbnail.setOnClickListener(new SendClickListener(this));
        }
    }

    /**
     * Caches the thumbnail ImageView so binding does not look it up again.
     */
    public static class ThumbnailHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.image);
        }
    }
}
