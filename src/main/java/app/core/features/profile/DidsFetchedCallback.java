package app.core.features.profile;

import java.util.ArrayList;

import unique.packagename.features.profile.UserDidNumberActivity;

/**
 * Shows the fetched numbers on the caller-ID screen, unless the screen is closing.
 */
public class DidsFetchedCallback {

	public final UserDidNumberActivity activity;

	public DidsFetchedCallback(UserDidNumberActivity activity) {
		this.activity = activity;
	}

	public void onDidsFetched(ArrayList numbers) {
		if (!activity.isFinishing()) {
			activity.numberGroup.removeAllViews();
			UserDidNumberActivity.populateNumbers(activity, numbers);
		}
	}
}
