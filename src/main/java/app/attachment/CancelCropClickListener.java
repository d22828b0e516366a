/*
 * Leaves crop mode on the current attachment page without saving. It finds the page by the
 * "PagerAdapterItem" plus index tag that MultiAttachmentPagerAdapter sets, switches off cropping
 * on its CropImageView, and hides the crop bar.
 */
package app.attachment;

import android.view.View;

import com.callmama.rcs.R;
import com.isseiaoki.simplecropview.CropImageView;

import app.util.StrUtil;
import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class CancelCropClickListener implements View.OnClickListener {
    public final MultiAttachmentsActivity activity;

    public CancelCropClickListener(MultiAttachmentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final View pagerItem = activity.viewPager.findViewWithTag(
                StrUtil.startBuilder("PagerAdapterItem")
                        .append(activity.viewPager.getCurrentItem()).toString());
        // If no view carries the current page's tag, the crop bar is also left as it is.
        if (pagerItem != null) {
            ((CropImageView) pagerItem.findViewById(R.id.image)).setCropEnabled(false);
            activity.cropBar.setVisibility(View.GONE);
        }
    }
}
