/*
 * Menu entry for the account screen: its title and icon come from resources, start opens
 * AccountFragmentActivity from the given activity, and getFragment returns null, so start is what
 * opens the screen.
 */
package app.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import unique.packagename.features.recharge.AccountFragmentActivity;

public class AccountMenuItem implements MenuItem2 {

	@Override
	public void start(Activity activity) {
		Intent myIntent = new Intent(activity, AccountFragmentActivity.class);
		activity.startActivity(myIntent);
	}
	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_account);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
	@Override
	public int getIconRes() {
		return R.drawable.more_account;
	}
}
