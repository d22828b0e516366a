/*
 * Advances the host IntroActivity's pager by one page on click, or finishes the intro when the
 * pager is already on the last page.
 */
package intro.web;

import android.view.View;

import unique.packagename.registration.intro.IntroActivity;

public class IntroNextClickListener implements View.OnClickListener {

    public final IntroWebFragment fragment;

    public IntroNextClickListener(IntroWebFragment intro) {
        this.fragment = intro;
    }

    @Override
    public void onClick(View v) {
        // The cast requires the fragment's host to be an IntroActivity.
        IntroActivity activity = (IntroActivity) fragment.getActivity();
        // Example with 3 pages: on item 1, 2 < 3 so the pager scrolls to item 2; on item 2, 3 is
        // not < 3 so the intro ends.
        if (activity.pager.getCurrentItem() + 1 < activity.pagerAdapter.getCount()) {
            activity.pager.setCurrentItem(activity.pager.getCurrentItem() + 1, true);
        } else {
            activity.finishIntro();
        }
    }
}
