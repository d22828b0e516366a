/*
 * Menu entry for settings: its title and icon come from resources, start launches SettingsActivity
 * from the given activity, and getFragment returns null, so the screen opens only through start.
 */
package app.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import unique.packagename.settings.SettingsActivity;

public class SettingsMenuItem implements MenuItem2 {

	@Override
	public void start(Activity activity) {
		Intent myIntent = new Intent(activity, SettingsActivity.class);
		activity.startActivity(myIntent);
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_settings);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
	@Override
	public int getIconRes() {
		return R.drawable.more_settings;
	}

}
