package app.chat.attachment;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Keeps the cell's progress bar in step with the thumbnail load. a shows it, and b, c and d all
 * hide it, so it does not stay visible after any outcome.
 */
public class ThumbnailLoadListener implements d.f.a.b.r.a {
    public final MediaEntry.MediaViewHolder holder;

    /**
     * mediaEntry is not kept; only the holder is needed.
     */
    public ThumbnailLoadListener(MediaEntry mediaEntry, MediaEntry.MediaViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void d(String s, View view) {
        holder.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void b(String imageUri, View view,
                  Bitmap loadedImage) {
        holder.progressBar.setVisibility(View.GONE);

    }

    @Override
    public void c(String imageUri, View view,
                     FailReason failReason) {
        holder.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void a(String imageUri, View view) {
        holder.progressBar.setVisibility(View.VISIBLE);
    }
}
