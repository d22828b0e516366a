package app.intro.ui;

import android.view.View;

import unique.packagename.registration.intro.IntroActivity;

/**
 * Ends the intro. The cast requires the fragment to be attached to an IntroActivity.
 */
public class InviteSkipListener implements View.OnClickListener {



    /**
     * linked fragment
     */
    public final InviteFragment fragment;

    /**
     * link to the fragment
     * @param inviteFragment invite fragment
     */
    public InviteSkipListener(InviteFragment inviteFragment) {
        this.fragment = inviteFragment;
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
