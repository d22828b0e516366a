/*
 * Shows one pager page per pending attachment. Image pages use a CropImageView with cropping off
 * and a free ratio, which the crop and page listeners find later through the view tag. Video pages
 * start playing at once. Once a video is prepared, its page gets a controller, and a tap rewinds
 * the video and shows its controls. mediaController remembers the last controller shown, so that
 * it is hidden whenever a new page is built.
 */
package app.attachment;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;

import com.callmama.rcs.R;
import com.isseiaoki.simplecropview.CropImageView;

import java.util.ArrayList;

import unique.packagename.features.attachment.MultiAttachmentModel;
import unique.packagename.util.imageloader.AppImageLoader;

public class MultiAttachmentPagerAdapter extends PagerAdapter {
    public final Context context;
    public final LayoutInflater inflater;
    public ArrayList<MultiAttachmentModel> attachments;
    /**
     * Holds the controller of the last tapped video page, or null. instantiateItem hides it before
     * building any page.
     */
    public ContactSelectionListener mediaController;

    public MultiAttachmentPagerAdapter(Context context, ArrayList<MultiAttachmentModel> attachments) {
        this.attachments = attachments;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    /**
     * POSITION_NONE forces every page to be rebuilt on notifyDataSetChanged, so pages follow edits
     * and reordering of the list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mediaController != null) {
            mediaController.hide();
        }

        View view;
        // mediaType 2 gets the image layout; any other type is treated as video.
        if (attachments.get(position).mediaType == 2) {
            view = inflater.inflate(R.layout.multi_attachment_pager_image_item, container, false);
            CropImageView imageView = (CropImageView) view.findViewById(R.id.image);
            imageView.setCropEnabled(false);
            imageView.setCropMode(CropImageView.CropMode.RATIO_FREE);
            AppImageLoader.getInstance().displayImage(attachments.get(position).fileUri.getPath(), imageView);
        } else {
            view = inflater.inflate(R.layout.multi_attachment_pager_video_item, container, false);
            final VideoView videoView = (VideoView) view.findViewById(R.id.video);
            videoView.setVideoPath(attachments.get(position).fileUri.getPath());
            // The video starts 100 ms in. It is kept on top of the window until prepared, and then
            // drops back so other views can draw over it.
            videoView.seekTo(100);
            videoView.setZOrderOnTop(true);
            videoView.start();
            videoView.requestFocus();
            videoView.performClick();

            final View pageView = view;
            // The controller is created only when the player is ready, so setMediaPlayer is never
            // given an unprepared VideoView.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    final ContactSelectionListener videoController =
                            new ContactSelectionListener(context);
                    videoView.setZOrderOnTop(false);
                    videoController.setMediaPlayer(videoView);
                    videoController.hide();
                    videoView.setMediaController(videoController);
                    pageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View x) {
                            // Each tap restarts from the beginning and makes this controller the
                            // one the next instantiateItem hides.
                            videoView.seekTo(0);
                            videoController.showControls();
                            mediaController = videoController;
                        }
                    });
                }
            });
        }

        container.addView(view);
        // The "PagerAdapterItem" plus position tag is how CancelCropClickListener,
        // SaveCropClickListener and PageChangeListener find a page's view.
        view.setTag("PagerAdapterItem" + position);
        return view;
    }
}
