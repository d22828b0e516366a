package app.intro.ui;

import android.view.View;

import com.callmama.rcs.R;

import app.share.ShareDispatcher;

/**
 * Builds the Facebook post question and passes it to the shared dispatcher.
 */
public class FacebookClickListener implements View.OnClickListener {



    /**
     * linked fragment
     */
    public final FreeCallFragment fragment;

    /**
     * link to the fragment
     * @param callFragment free call fragment
     */
    public FacebookClickListener(FreeCallFragment callFragment) {
        this.fragment = callFragment;
    }

    /**
     * called when the element is clicked
     * @param view clicked view
     */
    @Override
    public void onClick(View view) {
        // The app name is inserted into the question template.
        String op=String.format(fragment.shareHelper.activity.getResources().getString(R.string.facebook_post_on_wall_question), fragment.shareHelper.activity.getResources().getString(org.webrtc.R.string.app_name));
        // The dispatcher is created on the first click and reused by later clicks.
        if (ShareDispatcher.instance == null) {
            ShareDispatcher.instance = new ShareDispatcher();
        }
        ShareDispatcher.instance.share(fragment.shareHelper.activity, op);

    }
}
