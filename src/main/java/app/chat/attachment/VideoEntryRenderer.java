/*
 * Renders a video attachment row in the chat list and opens the video when the row is clicked.
 * bindView draws the thumbnail or asks the attachment to download, then shows the duration. It
 * drives a circular transfer indicator from the ProgressStore that createState supplies, keyed by
 * the event's row id. A completed transfer is shown once with an animation and then removed from
 * the store, so later binds treat the row as idle. onItemClick opens a readable local file in an
 * external player as well as the attachment viewer, and otherwise opens only the viewer.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.callmama.rcs.R;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;

import app.chat.MessageFormatter;
import app.chat.SpanBounds;
import app.store.Releasable;
import app.callutil.DateFormatter;
import unique.packagename.attachement.Progress;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.RoundedImageView;

public class VideoEntryRenderer extends EntryItem {
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor, final SpanBounds boundsCache, final Releasable state) {
        super.bindView(view, context, cursor, boundsCache, state);
        VideoViewHolder holder = (VideoViewHolder) view.getTag();
        final ImageAttachmentEventData ad = (ImageAttachmentEventData) holder.data;
        final String p = ad.getUrl();
        // When a thumbnail is here, it is shown. Otherwise a new one is requested
        // only while the attachment is neither downloading nor failed, so rebinding a row during
        // or after a failed transfer requests nothing.
        if (!TextUtils.isEmpty(p)) {
            holder.imageLoader.displayImage(p, holder.thumbnail, AppImageLoader.sampledOptions, null);
        }
        else if (!ad.isDownloading() && !ad.isFailed()) {
            ad.download(context, false);
        }
        int duration = ((VideoAttachmentEventData) holder.data).getDurationSeconds();
        // A duration of zero or less shows an empty label rather than a formatted zero.
        String durationString = duration > 0 ? DateFormatter.formatDuration(duration) : "";
        holder.durationView.setText(durationString);
        // The cast holds because createState returns a ProgressStore, and state is expected to be
        // that object.
        final ProgressStore s = (ProgressStore) state;
        long eventId = holder.data.rowId;
        Progress pr = s.progressMap.get(eventId);
        if (pr == null) {
            // With no progress entry, the animation is cleared only when no finish animation is
            // pending for this row, so a rebind does not cut off a running completion animation.
            if (!s.isAnimationPending(holder.data.rowId)) {
                holder.transferProgress.clearAnimation();
            }
            holder.transferProgress.setVisibility(View.GONE);
        } else {
            // UPDATE shows pr.percent on the ring and keeps the ring visible.
            if (pr.state == Progress.State.UPDATE) {
                holder.transferProgress.setProgress(pr.percent);
                holder.transferProgress.setVisibility(View.VISIBLE);
            } else if (pr.state == Progress.State.SUCCESSFUL) {
                holder.transferProgress.setProgress(pr.percent);
                holder.transferProgress.setVisibility(View.VISIBLE);
                //reset progress state to prevent animating after 1st time
                long eventIdLong = holder.data.rowId;
                // Removing the entry means the next bind finds no progress and takes the idle
                // branch, so the completion animation starts only once.
                s.progressMap.remove(eventIdLong);
                s.finish(holder.data.rowId, true);
                Animation anim = android.view.animation.AnimationUtils.loadAnimation(holder.transferProgress.getContext().getApplicationContext(), R.anim.progress);
                // The listener gets the store and the row id, so it can act on this row's state
                // when the animation's events arrive.
                anim.setAnimationListener(new ProgressAnimationListener(this, s, holder.data.rowId));
                holder.transferProgress.startAnimation(anim);
            } else {
                // Any other state hides the ring, and here the animation is cleared only when one
                // is pending.
                if (s.isAnimationPending(holder.data.rowId)) {
                    holder.transferProgress.clearAnimation();
                }
                holder.transferProgress.setVisibility(View.GONE);
            }
        }
        // The play button is hidden only while a transfer is updating; idle and finished rows show
        // it.
        if (pr == null) {
            holder.playButton.setVisibility(View.VISIBLE);
        } else if (pr.state == Progress.State.UPDATE) {
            holder.playButton.setVisibility(View.GONE);
        } else {
            holder.playButton.setVisibility(View.VISIBLE);
        }
        // captionView is null when the inflated layout has no caption view, and then the caption
        // step is skipped.
        if (holder.captionView != null) {
            String caption = ((VideoAttachmentEventData) holder.data).getCaption();
            if (!TextUtils.isEmpty(caption)) {
                // The caption is formatted to HTML, parsed, then turned back into plain text, so
                // bindCaption gets unstyled text. It is bound with the holder's own spanBounds
                // rather than the boundsCache argument.
                Spanned formattedCaption = Html.fromHtml(MessageFormatter.format(caption));
                bindCaption(holder.captionView, formattedCaption.toString(), holder.spanBounds);
                holder.captionView.setVisibility(View.VISIBLE);
                holder.captionView.setFocusable(false);
            } else {
                holder.captionView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public EntryViewHolder newViewHolder(Releasable state) {
        return new VideoViewHolder(state);
    }

    @Override
    public Releasable createState() {
        return new ProgressStore();
    }

    @Override
    public View newView(final LayoutInflater inflater, final ViewGroup parent, final Cursor cursor, final IEntryTypeProvider.ViewMode mode, final Releasable state) {
        View v = inflateLayout(inflater, cursor, R.layout.message_video_item, mode, state);
        VideoViewHolder holder = (VideoViewHolder) v.getTag();
        holder.thumbnail = v.findViewById(R.id.video_image);
        holder.durationView = v.findViewById(R.id.video_duration);
        holder.captionView = v.findViewById(R.id.caption);
        // Column 12 equal to 1 picks the placeholder color named for incoming rows, and any other
        // value picks the outgoing one. Both branches use a corner radius of 30.
        if (cursor.getInt(12) == 1) {
            holder.thumbnail.placeholderColor = R.color.messages_incoming_row_bg;
            holder.thumbnail.cornerRadius = 30;
        } else {
            holder.thumbnail.placeholderColor = R.color.messages_outgoing_row_bg;
            holder.thumbnail.cornerRadius = 30;
        }

        // set video preview image to 75% of the display width
        RoundedImageView imgView = holder.thumbnail;
        WindowManager windowManager = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        ViewGroup.LayoutParams params = imgView.getLayoutParams();
        // The layout params are changed in place, so they must already exist on the inflated view.
        // On a 1080-pixel-wide display the preview becomes 810 by 810.
        params.width = (int) (width * .75f);
        params.height = (int) (width * .75f); // square preview

        holder.loadingIndicator = v.findViewById(R.id.loading);
        holder.tinyComponent = v.findViewById(R.id.tiny_component);
        holder.transferProgress = v.findViewById(R.id.progress_uploader_downloader);
        holder.playButton = v.findViewById(R.id.video_play);
        return v;
    }

    @Override
    public void onItemClick(View view, Activity context, Object imageLoader) {
        VideoViewHolder holder = (VideoViewHolder) view.getTag();
        VideoAttachmentEventData ad = (VideoAttachmentEventData) holder.data;

        File file = new File(ad.getFilePath());
        // A file that exists but cannot be read takes the viewer-only branch, as does a missing
        // file.
        if (file.exists() && file.canRead()) {
            // readable local file: open the attachment viewer and an external video player
            Uri uri = FileProvider.getUriForFile(context, "com.callmama.rcs.provider", file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "video/mp4");
            // The read grant lets the external player open the content URI. The type is always
            // video/mp4, whatever the file holds.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent attachment = new Intent(context, AttachmentViewerActivity.class);
            AttachmentViewerActivity.putAttachment(attachment, ad);

            // The viewer is started before the player, so the player is launched last.
            context.startActivity(attachment);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, AttachmentViewerActivity.class);
            AttachmentViewerActivity.putAttachment(intent, ad);

            context.startActivity(intent);
        }
    }

    public static class VideoViewHolder extends EntryViewHolder {
        public RoundedImageView thumbnail;
        public TextView durationView;
        public ProgressBar loadingIndicator;
        public DonutProgress transferProgress;
        public View playButton;
        public TextView captionView;

        public VideoViewHolder(Releasable n) {
            super(n);
        }
    }
}
