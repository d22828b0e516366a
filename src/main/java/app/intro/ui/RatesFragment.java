package app.intro.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.callmama.rcs.R;

import app.core.BaseFragment;
import lib.voip.log.AppLog;

/**
 * Intro page with a rates link and a skip button.
 */
public class RatesFragment extends BaseFragment {


    /**
     * activity reference
     */
    public Activity activity;

    /**
     * rates button
     */
    public LinearLayout ratesButton;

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
        AppLog.Logger.info("Fragment rate activity created");
        // Both listeners are attached after activity is assigned, so the rates click finds it set.
        activity = getActivity();
        skipButton.setOnClickListener(new RatesSkipListener(this));
        ratesButton.setOnClickListener(new RatesClickListener(this));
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
        View v = layoutInflater.inflate(R.layout.intro_rates, viewGroup, false);
        this.skipButton = (LinearLayout)v.findViewById(R.id.skip);
        this.ratesButton = (LinearLayout) v.findViewById(R.id.rates);
        return v;
    }
}
