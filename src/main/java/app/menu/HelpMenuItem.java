/*
 * Menu entry for help: it supplies a resource title and icon, start launches HelpActivity from the
 * given activity, and getFragment returns null, so the screen is reached only through start.
 */
package app.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import unique.packagename.dialer.HelpActivity;

public class HelpMenuItem implements MenuItem2 {

	@Override
	public void start(Activity activity) {
		Intent myIntent = new Intent(activity, HelpActivity.class);
		activity.startActivity(myIntent);
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_help);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
	@Override
	public int getIconRes() {
		return R.drawable.more_help;
	}
}
