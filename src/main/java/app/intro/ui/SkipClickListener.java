package app.intro.ui;

import android.view.View;

import unique.packagename.registration.intro.IntroActivity;

/**
 * Ends the intro. The cast requires the fragment to be attached to an IntroActivity.
 */
public class SkipClickListener implements View.OnClickListener {



    /**
     * linked fragment
     */
    public final FreeCallFragment fragment;

    /**
     * link to the fragment
     * @param callFragment free call fragment
     */
    public SkipClickListener(FreeCallFragment callFragment) {
        this.fragment = callFragment;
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
