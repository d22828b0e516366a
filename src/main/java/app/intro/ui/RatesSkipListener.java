package app.intro.ui;

import android.view.View;

import unique.packagename.registration.intro.IntroActivity;

/**
 * Ends the intro. The cast requires the fragment to be attached to an IntroActivity.
 */
public class RatesSkipListener implements View.OnClickListener {



    /**
     * linked fragment
     */
    public final RatesFragment fragment;

    /**
     * link to the fragment
     * @param ratesFragment rates fragment
     */
    public RatesSkipListener(RatesFragment ratesFragment) {
        this.fragment = ratesFragment;
    }

    /**
     * called when the element is clicked
     * @param view clicked view
     */
    @Override
    public void onClick(View view) {
        ((IntroActivity) fragment.getActivity()).finishIntro();
    }
}
