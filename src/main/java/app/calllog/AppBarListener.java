package app.calllog;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Shows the caller's name as the action bar title once the header has scrolled away, and hides
 * it while the header (which shows the name) is visible.
 */
public class AppBarListener implements AppBarLayout.OnOffsetChangedListener {
	public final CallsLogInfoFragment fragment;
	public final ActionBar actionBar;
	public boolean titleShown;

	public AppBarListener(CallsLogInfoFragment fragment, ActionBar actionBar) {
		this.fragment = fragment;
		this.actionBar = actionBar;
		actionBar.setTitle("");
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		boolean collapsed = appBarLayout.getTotalScrollRange() + verticalOffset == 0;
		if (collapsed != titleShown) {
			titleShown = collapsed;
			actionBar.setTitle(collapsed ? fragment.getDisplayName() : "");
		}
	}
}
