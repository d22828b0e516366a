/*
 * Pauses image loading during scrolls as the image loader's scroll listener is told to, and also
 * animates the host fragment's floating button container. While the list scrolls or flings, the
 * container animates to an X translation of 1000 px over the platform's medium animation time.
 * When scrolling goes idle, it animates back to translation 0 over the shorter time.
 */
package app.chat;

import android.widget.AbsListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

/**
 * Slides the floating buttons out while the list scrolls and back in when it stops.
 */
public class ListScrollAnimator extends PauseOnScrollListener {
    public final MsgThreadsFragment host;

    public ListScrollAnimator(MsgThreadsFragment fragment, ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        super(imageLoader, pauseOnScroll, pauseOnFling);
        this.host = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The superclass call comes first so image-loader pausing and resuming happen whatever the
        // animation does.
        super.onScrollStateChanged(view, scrollState);
        if (scrollState == SCROLL_STATE_IDLE) {
            host.fabContainer.animate()
                    .translationXBy(1000.0f)
                    .translationX(0)
                    .setDuration(host.getResources().getInteger(android.R.integer.config_shortAnimTime));
        } else {
            host.fabContainer.animate()
                    .translationXBy(0)
                    .translationX(1000.0f)
                    .setDuration(host.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        }
    }
}
