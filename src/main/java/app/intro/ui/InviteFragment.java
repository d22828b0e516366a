package app.intro.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

import app.core.BaseFragment;
import lib.voip.log.AppLog;

/**
 * Intro page with an invitation text, an offer link and a skip button.
 */
public class InviteFragment extends BaseFragment {


    /**
     * activity reference
     */
    public Activity activity;

    /**
     * info text
     */
    public TextView infoText;

    /**
     * offer button
     */
    public LinearLayout offerButton;

    /**
     * skip button
     */
    public LinearLayout skipButton;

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
        AppLog.Logger.info("Fragment invite activity created");
        // Listeners use this field on click, so it is assigned before they are attached.
        activity = getActivity();
        // The app name is substituted into the resource string, and fromHtml then parses the
        // markup.
        infoText.setText(Html.fromHtml(String.format(activity.getString(R.string.intro_invite), activity.getString(org.webrtc.R.string.app_name))));
        skipButton.setOnClickListener(new InviteSkipListener(this));
        offerButton.setOnClickListener(new InviteLinkListener(this));
        // The views used above were bound in onCreateView, which runs before onActivityCreated.
        super.onActivityCreated(bundle);
    }

    /**
     * called on view creation
     * @param layoutInflater layout inflater
     * @param viewGroup root view group
     * @param bundle context data
     * @return created view
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = layoutInflater.inflate(R.layout.intro_invite, viewGroup, false);
        this.skipButton = (LinearLayout)v.findViewById(R.id.skip);
        this.offerButton = (LinearLayout) v.findViewById(R.id.offer);
        this.infoText = (TextView) v.findViewById(R.id.info_text);
        return v;
    }
}
