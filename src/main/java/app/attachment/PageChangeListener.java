/*
 * Reacts to pager page changes in the multi-attachment screen. It refreshes the options menu,
 * shows the crop bar only when the new page is an image whose crop view is in crop mode, and
 * restores that attachment's caption into the caption field. The page view is found by the tag
 * MultiAttachmentPagerAdapter sets.
 */
package app.attachment;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.callmama.rcs.R;
import com.isseiaoki.simplecropview.CropImageView;

import app.util.StrUtil;
import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class PageChangeListener implements ViewPager.OnPageChangeListener {
    public final MultiAttachmentsActivity activity;

    public PageChangeListener(MultiAttachmentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing
    }

    @Override
    public void onPageSelected(final int position) {
        // The menu is rebuilt each time, so its items can match the selected attachment.
        activity.invalidateOptionsMenu();
        if (activity.attachments.get(activity.viewPager.getCurrentItem()).mediaType == 2) {
            View currentView = activity.viewPager.findViewWithTag(
                    StrUtil.startBuilder("PagerAdapterItem")
                            .append(activity.viewPager.getCurrentItem()).toString());
            // When the tagged view is not found, the crop bar keeps its previous visibility.
            if (currentView != null) {
                CropImageView imageView = (CropImageView) currentView.findViewById(R.id.image);
                boolean cropEnabled = imageView.getCropEnabled();
                if (cropEnabled) {
                    activity.cropBar.setVisibility(View.VISIBLE);
                } else {
                    activity.cropBar.setVisibility(View.GONE);
                }
            }
        } else {
            activity.cropBar.setVisibility(View.GONE);
        }
        // Setting the text fires CaptionTextWatcher, which writes the same caption back to the
        // same attachment.
        activity.captionView.setText(activity.attachments.get(position).caption);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }
}
