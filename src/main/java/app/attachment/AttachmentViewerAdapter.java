/*
 * Pages through a cursor of chat attachment events, showing each image or video full screen. Each
 * page moves the shared cursor to its row and builds an ImageAttachmentEventData or
 * VideoAttachmentEventData from it. The page then loads the best local file it finds (full file,
 * then thumbnail) or shows a spinner. When the downloaded file is missing, bindProgress attaches a
 * Progress kept in progressMap by row id and shows its byte counts. Because instantiateItem and
 * getEventAt both reposition the one cursor, any caller reading cursor columns must move it first.
 */
package app.attachment;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.callmama.rcs.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.HashMap;

import n.a.attachment.AttachmentProgressFactory;
import app.util.StrUtil;
import unique.packagename.attachement.Progress;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.util.imageloader.AppImageLoader;

public class AttachmentViewerAdapter extends PagerAdapter {
    public Cursor cursor;
    public Context context;
    public LayoutInflater inflater;
    public AppImageLoader imageLoader = AppImageLoader.getInstance();
    /**
     * Keyed by event row id. Once an entry exists, bindProgress only reads its state and never creates
     * another.
     */
    public HashMap<Long, Progress> progressMap = new HashMap<>();

    public AttachmentViewerAdapter(Context context, Cursor c) {
        cursor = c;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * For example, 3 rows give 15 pages, and page 7 maps back to row 1 in instantiateItem. An
     * empty cursor gives zero pages.
     */
    @Override
    public int getCount() {
        // The cursor is repeated five times over the pager
        return cursor.getCount() * 5;
    }

    /**
     * Returning POSITION_NONE makes the pager destroy and rebuild every page on
     * notifyDataSetChanged, so pages never keep a stale row.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * instantiateItem returns the inflated view itself as the page key, so identity comparison is
     * enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager only asks for positions below getCount. An empty cursor yields no pages, so
        // the modulo divisor is positive here.
        final int index = position % cursor.getCount();
        cursor.moveToPosition(index);

        View itemView;
        // Column 7 holds the event type. A value of 2 takes the zoomable image layout, and every
        // other value takes the video layout.
        final int eventType = cursor.getInt(7);
        if (eventType == 2) {
            itemView = inflater.inflate(R.layout.image_viewer_item, container, false);

            final ImageViewTouch imageView = (ImageViewTouch) itemView.findViewById(R.id.image);
            imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            final ProgressBar emptyImageProgressView = (ProgressBar) itemView.findViewById(
                    R.id.empty_image_progress);
            final ProgressBar progressView = (ProgressBar) itemView.findViewById(R.id.progress);
            final TextView progressTextView = (TextView) itemView.findViewById(R.id.progress_text);

            final ImageAttachmentEventData eventData = new ImageAttachmentEventData(cursor);

            // With no attachment id, only local source files are tried and no progress is bound.
            // With an id, the downloaded file and its thumbnail are tried, and progress is bound
            // when the full file is absent.
            if (TextUtils.isEmpty(eventData.getAttachmentId())) {
                if (new File(eventData.getSourcePath()).exists()) {
                    emptyImageProgressView.setVisibility(View.INVISIBLE);
                    // Full-size images skip the memory cache; thumbnails use the loader's default
                    // options.
                    imageLoader.displayImage(
                            eventData.getSourcePath(),
                            imageView, AppImageLoader.noMemoryCacheOptions);
                } else if (new File(eventData.getSourceThumbPath()).exists()) {
                    emptyImageProgressView.setVisibility(View.INVISIBLE);
                    imageLoader.displayImage(eventData.getSourceThumbPath(), imageView);
                } else {
                    emptyImageProgressView.setVisibility(View.VISIBLE);
                }
            } else {
                if (new File(eventData.getFilePath()).exists()) {
                    emptyImageProgressView.setVisibility(View.INVISIBLE);
                    imageLoader.displayImage(
                            eventData.getFilePath(),
                            imageView, AppImageLoader.noMemoryCacheOptions);
                } else {
                    if (new File(eventData.getThumbPath()).exists()) {
                        emptyImageProgressView.setVisibility(View.INVISIBLE);
                        imageLoader.displayImage(eventData.getThumbPath(), imageView);
                    } else {
                        emptyImageProgressView.setVisibility(View.VISIBLE);
                    }

                    // Progress is bound even when a thumbnail is showing, because the full image
                    // is still not on disk.
                    bindProgress(progressView, progressTextView, eventData);
                }
            }
        } else {
            itemView = inflater.inflate(R.layout.video_viewer_item, container, false);

            final ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
            final ProgressBar emptyImageProgressView = (ProgressBar) itemView.findViewById(
                    R.id.empty_image_progress);
            final ProgressBar progressView = (ProgressBar) itemView.findViewById(R.id.progress);
            final TextView progressTextView = (TextView) itemView.findViewById(R.id.progress_text);
            final ImageAttachmentEventData eventData = new VideoAttachmentEventData(cursor);

            String imageUri = eventData.getThumbnailPath();
            // For video, the spinner depends only on whether a thumbnail path is set, not on
            // whether that file exists.
            if (StrUtil.isNotEmpty(imageUri)) {
                emptyImageProgressView.setVisibility(View.INVISIBLE);
                imageLoader.displayImage(
                        imageUri,
                        imageView);
            } else {
                emptyImageProgressView.setVisibility(View.VISIBLE);
            }

            File videoFile = new File(eventData.getFilePath());
            // Progress is shown only while the video file is absent. The click listener is still
            // attached and checks for the file itself at tap time.
            if (!videoFile.exists()) {
                bindProgress(progressView, progressTextView, eventData);
            }

            imageView.setOnClickListener(new OpenVideoClickListener(this, videoFile));
        }

        // The page view is both added and returned, so destroyItem can remove the same object.
        container.addView(itemView);
        return itemView;
    }

    /**
     * The position is wrapped with the same modulo as instantiateItem. The method returns null
     * only when the cursor cannot move to that row.
     */
    public EventData getEventAt(int position) {
        int eventPosition = position % cursor.getCount();
        if (cursor.moveToPosition(eventPosition)) {
            return new EventData(cursor);
        } else {
            return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * The first call for a row id creates and stores a Progress in UNKNOWN state, shows both
     * views, and returns without reading any byte counts. Every later call for that id only
     * renders the stored state.
     */
    public final void bindProgress(ProgressBar progress, TextView progressText, ImageAttachmentEventData data) {
        Progress p = progressMap.get(data.rowId);
        if (p == null) {
            Progress.AttachmentSizeType sizeType = Progress.AttachmentSizeType.FULL;
            p = new AttachmentProgressFactory(
                    data.rowId,
                    data.getType(),
                    data.subtype,
                    data.getAttachmentId(),
                    data.isEncrypted(),
                    data.thread != null ? data.thread.name : data.name
            );

            p.state = Progress.State.UNKNOWN;
            p.sizeType = sizeType;

            progressMap.put(data.rowId, p);

            progressText.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);

            // The download-started flag and status 1 are saved only once per event, so rebinding
            // the page does not write the event again.
            if (!data.isDownloadStarted()) {
                data.setDownloadStarted(true);
                data.status = 1;
                data.save(context, false);
            }
            return;
        }

        // Ordinal 2 shows byte progress and ordinal 3 shows the views without updating them.
        // Ordinal 0 and all other ordinals hide both views.
        switch (p.state.ordinal()) {
            case 0:
                progressText.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
            case 2:
                progressText.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                // Max is reset whenever it differs from totalBytes, so the bar scales to the
                // current total.
                if (progress.getMax() != (int) p.totalBytes) {
                    progress.setMax((int) p.totalBytes);
                    progress.setSecondaryProgress((int) p.totalBytes);
                }
                progress.setProgress((int) p.downloadedBytes);
                // The total is shown in whole KB, truncated: for example, 5,000 bytes gives
                // (int)(4.88) = 4. The first figure comes from getSizeKb.
                progressText.setText(context.getString(R.string.progress_in_kb, p.getSizeKb(), (int) (p.totalBytes / 1024.0)));
                break;
            case 3:
                progressText.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                break;
            default:
                progressText.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;
        }
    }
}
