package app.chat.attachment;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Keeps the cell's progress bar in step with the thumbnail load. The start shows it, and the
 * end, failure and cancel all hide it, so it does not stay visible after any outcome.
 */
public class ThumbnailLoadListener implements ImageLoadingListener {
    public final MediaEntry.MediaViewHolder holder;

    /**
     * mediaEntry is not kept; only the holder is needed.
     */
    public ThumbnailLoadListener(MediaEntry mediaEntry, MediaEntry.MediaViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onLoadingCancelled(String s, View view) {
        holder.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view,
                  Bitmap loadedImage) {
        holder.progressBar.setVisibility(View.GONE);

    }

    @Override
    public void onLoadingFailed(String imageUri, View view,
                     FailReason failReason) {
        holder.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        holder.progressBar.setVisibility(View.VISIBLE);
    }
}
