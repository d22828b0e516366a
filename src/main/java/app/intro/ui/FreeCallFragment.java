package app.intro.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

import app.core.BaseFragment;
import app.lordalor.LordaLorHelper;
import lib.voip.log.AppLog;

/**
 * Intro page that offers Twitter and Facebook sharing and a skip button.
 */
public class FreeCallFragment extends BaseFragment {



    /**
     * activity reference
     */
    public Activity activity;

    /**
     * info text
     */
    public TextView infoText;

    /**
     * facebook button
     */
    public ImageButton facebookButton;

    /**
     * twitter button
     */
    public ImageButton tweetButton;

    /**
     * skip button
     */
    public LinearLayout skipButton;

    /**
     * share helper
     */
    public LordaLorHelper shareHelper = null;

    /**
     * this page has no title
     * @param context reference
     * @return null
     */
    @Override
    public String getTitle(Context context) {
        // No title is shown for this page.
        return null;
    }

    /**
     * called on activity creation
     * @param bundle data to restore context
     */
    @Override
    public void onActivityCreated(Bundle bundle) { //NOSONAR
        AppLog.Logger.info("Fragment call activity created");
        // Listeners read activity and shareHelper only on click, after they are assigned here.
        activity = getActivity();
        if (activity != null) {
            // shareHelper stays null unless an activity is attached.
            shareHelper = new LordaLorHelper(activity);
        }
        // Html.fromHtml lets the resource string carry markup; the app name is substituted before
        // parsing.
        infoText.setText(Html.fromHtml(String.format(activity.getString(R.string.intro_free_calls), activity.getString(org.webrtc.R.string.app_name))));
        tweetButton.setOnClickListener(new TweetClickListener(this));
        facebookButton.setOnClickListener(new FacebookClickListener(this));
        skipButton.setOnClickListener(new SkipClickListener(this));
        // The views used above were bound in onCreateView, which runs before onActivityCreated.
        super.onActivityCreated(bundle);
    }

    /**
     * called on view creation
     * @param layoutInflater layout inflater
     * @param viewGroup root layout
     * @param bundle context data
     * @return created view
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = layoutInflater.inflate(R.layout.intro_free_call, viewGroup, false);
        this.tweetButton = (ImageButton) v.findViewById(R.id.tweet);
        this.facebookButton = (ImageButton) v.findViewById(R.id.face);
        this.skipButton = (LinearLayout) v.findViewById(R.id.skip);
        this.infoText = (TextView) v.findViewById(R.id.info_text);
        return v;
    }
}
