/*
 * Fills one cell of a four-column media gallery grid and opens the matching viewer on tap. newView
 * builds a new holder, sizes the image and its selection overlay to one square computed from
 * screen width and margins, and stores the holder as the tag. bindView shows a thumbnail for
 * images and videos, starting a download when no URL is known yet, or a colour block with a music
 * icon for audio. Only the image case tracks loading with the progress bar.
 */
package app.chat.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.callmama.rcs.R;

import app.chat.SpanBounds;
import app.store.Releasable;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.features.player.GalleryAudioPlayerActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.SquareImageView;

/**
 * Gallery grid cell. Subtype 2 is an image, 3 a video and 4 audio; other subtypes get no content here.
 */
public class MediaEntry extends EntryItem {


    @Override
    public void bindView(View itemView, Context context, Cursor cursor,
                         SpanBounds bounds, Releasable cache) {
        super.bindView(itemView, context, cursor, bounds, cache);
        MediaViewHolder viewHolder = (MediaViewHolder) itemView.getTag();
        EventData data = viewHolder.data;
        // The subtype picks the branch, and each cast assumes the event data class matches it.
        if (data.subtype == 2) {
            ImageAttachmentEventData eventData = (ImageAttachmentEventData) data;
            String image = eventData.getUrl();
            viewHolder.playIcon.setVisibility(View.GONE);

            // When the image is here, it is shown and the progress bar follows the load.
            // Otherwise a download starts.
            if (!TextUtils.isEmpty(image)) {
                viewHolder.imageLoader.displayImage(image,
                        viewHolder.image, AppImageLoader.photoOptions,new ThumbnailLoadListener(this,viewHolder));

            } else {
                // A missing URL starts a download only if the event is neither downloadable nor
                // already downloading, so rebinding the cell does not start it twice; data2 and
                // size are cleared before the download call.
                if (!eventData.isDownloadable() && !eventData.isDownloading()) {
                    eventData.values.put("data2", "");
                    eventData.size = 0;
                    eventData.download(context,false);
                }
            }
        } else if (data.subtype == 3) {
            ImageAttachmentEventData eventData = (ImageAttachmentEventData) data;
            String url = eventData.getUrl();


            if (!TextUtils.isEmpty(url)) {
                // Video thumbnails load with no listener, so the progress bar is not touched here.
                viewHolder.imageLoader.displayImage(url,
                        viewHolder.image, AppImageLoader.photoOptions,null);

            } else {
                if (!eventData.isDownloadable() && !eventData.isDownloading()) {
                    eventData.values.put("data2", "");
                    eventData.size = 0;
                    eventData.download(context,false);
                }
            }
            // The play overlay is shown whether or not a thumbnail exists yet.
            viewHolder.playIcon.setVisibility(View.VISIBLE);
            viewHolder.playIcon
                    .setBackgroundResource(R.drawable.button_attachments_play);
        } else if (data.subtype == 4) {
            viewHolder.playIcon.setVisibility(View.VISIBLE);
            viewHolder.playIcon
                    .setBackgroundResource(R.drawable.music);
            // Audio has no thumbnail; a colour resource fills the square instead of a loaded
            // image.
            viewHolder.image.setImageResource(R.color.vippie_violet);
        }
    }

    @Override
    public EntryViewHolder newViewHolder(Releasable cache) {
        return new MediaViewHolder(cache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent,
                        Cursor cursor, IEntryTypeProvider.ViewMode mode, Releasable cache) {
        View itemView = inflateLayout(inflater, cursor, R.layout.media_event_entry, mode,
                cache);
        // A fresh holder is created here rather than read from the inflated view, and it becomes
        // the tag below, so bindView and onItemClick read this one.
        MediaViewHolder holder = new MediaViewHolder(cache);
        holder.imageLoader = AppImageLoader.getInstance();
        holder.image = (SquareImageView) itemView
                .findViewById(R.id.image);
        holder.progressBar = (ProgressBar) itemView
                .findViewById(R.id.loading);
        holder.playIcon = (ImageView) itemView
                .findViewById(R.id.play_button);
        holder.selection = (LinearLayout) itemView.findViewById(R.id.gallery_check_selection);


        // The parent's context is cast to Activity, so the grid must be hosted directly in one.
        Activity activity = (Activity) parent.getContext();

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = activity.getResources().getDisplayMetrics().density;


        float dpWidth  = outMetrics.widthPixels / density;
        float marginValue = activity.getResources().getDimension(R.dimen.recycler_margin);
        int spanCount   = 4;
        // cell size in dp: screen width minus the margins between the columns, split over the columns
        int spacing =  (int)((dpWidth - (marginValue / density * (spanCount - 1))) / spanCount );


        // Example: 1080 px at density 3 is 360 dp; a 12 px margin is 4 dp, and three gaps make 12
        // dp, so each cell is (360 - 12) / 4 = 87 dp, converted back to pixels here.
        int dimen  = MyFirebaseMessagingService.PushHelpers.dpToPx(parent.getContext(),spacing);
        // The image and the selection overlay share these square parameters, so the overlay covers
        // the image exactly.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dimen,dimen);

        holder.image.setLayoutParams(params);
        holder.selection.setLayoutParams(params);

        itemView.setTag(holder);

        return itemView;
    }




    /**
     * Subtypes 2 and 3 open the attachment viewer. Every other subtype, including 4, opens the audio
     * player with the number and the event data.
     */
    @Override
    public void onItemClick(View v, Activity activity, Object additionalArgument) {
        MediaViewHolder tag = (MediaViewHolder) v.getTag();
        EventData data = tag.data;
        if (data.subtype == 2) {
            ImageAttachmentEventData eventData = (ImageAttachmentEventData) data;
            Intent intent = new Intent(activity, AttachmentViewerActivity.class);
            AttachmentViewerActivity.setAttachment(intent, eventData);
            activity.startActivity(intent);
        } else if (data.subtype == 3) {
            VideoAttachmentEventData eventData = (VideoAttachmentEventData) data;
            Intent intent = new Intent(activity, AttachmentViewerActivity.class);
            AttachmentViewerActivity.setAttachment(intent, eventData);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, GalleryAudioPlayerActivity.class);
            intent.putExtra("number", tag.data.number);
            intent.putExtra("data", tag.data);
            activity.startActivity(intent);
        }


    }

    /**
     * selection is sized with the image in newView; progressBar is driven only by image thumbnail
     * loads.
     */
    public static class MediaViewHolder extends EntryViewHolder {

        public SquareImageView image;
        public ProgressBar progressBar;
        public ImageView playIcon;
        public LinearLayout selection;

        public MediaViewHolder(Releasable cache) {
            super(cache);
        }
    }
}
