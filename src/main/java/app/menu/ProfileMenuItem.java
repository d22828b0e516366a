/*
 * Menu entry for the user's profile: title and icon come from resources and getFragment returns
 * null. Unlike the other entries, start opens MyProfileActivity for a result.
 */
package app.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import unique.packagename.features.profile.MyProfileActivity;

public class ProfileMenuItem implements MenuItem2 {

	@Override
	public void start(Activity activity) {
		Intent myIntent = new Intent(activity, MyProfileActivity.class);
		// The result comes back to the given activity's onActivityResult with request code 15, so
		// that code must match what the activity checks.
		activity.startActivityForResult(myIntent, 15);
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_my_profile);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
	@Override
	public int getIconRes() {
		 return R.drawable.ic_profile_id;
	}
}
