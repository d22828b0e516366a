package app.intro.ui;

import android.view.View;

import com.callmama.rcs.R;

/**
 * Asks whether to post to Twitter, using the share helper's activity.
 */
public class TweetClickListener implements View.OnClickListener {



    /**
     * linked fragment
     */
    public final FreeCallFragment fragment;

    /**
     * link to the fragment
     * @param callFragment free call fragment
     */
    public TweetClickListener(FreeCallFragment callFragment) {
        this.fragment = callFragment;
    }

    /**
     * called when the element is clicked
     * @param view clicked view
     */
    @Override
    public void onClick(View view) {
        // The app name is inserted into the question template before the dialog is shown.
        fragment.shareHelper.showTweetDialog(fragment.shareHelper.activity, String.format(fragment.shareHelper.activity.getResources().getString(R.string.twitter_post_on_wall_question), fragment.shareHelper.activity.getResources().getString(org.webrtc.R.string.app_name)));
    }
}
