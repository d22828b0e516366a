/*
 * Contract for an entry in the menu: a title read from resources, an icon resource, an optional
 * fragment and an action that starts from an activity.
 */
package app.menu;

import android.app.Activity;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

public interface MenuItem2 {
	String getTitle(Resources resources);
	int getIconRes();
	Fragment getFragment();
	void start(Activity activity);
}
