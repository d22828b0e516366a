/*
 * Menu entry for telling friends: its title and icon come from resources, start opens
 * LordaLorActivity from the given activity, and getFragment returns null, so start alone opens the
 * screen.
 */
package app.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import unique.packagename.features.lordalor.LordaLorActivity;

public class LordaLorMenuItem implements MenuItem2 {

	@Override
	public void start(Activity activity) {
		Intent myIntent = new Intent(activity, LordaLorActivity.class);
		activity.startActivity(myIntent);
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_tell_friends);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
	@Override
	public int getIconRes() {
		return R.drawable.more_tell_friend;
	}

}
