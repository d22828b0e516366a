package app.profiles;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Names the settings profile in use. The profiles are the keys of the preferences "profiles"; the
 * one whose value is true is in use, "default" when none is.
 */
public class PrefKeyProvider {

	public static final String PREFS_NAME = "profiles";
	public static final String DEFAULT_PROFILE = "default";

	public String getCurrentProfile(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (Boolean.TRUE.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return DEFAULT_PROFILE;
	}

	/**
	 * The key that names the current profile in the names of per-profile preferences.
	 */
	public String getKey(Context context) {
		return getCurrentProfile(context);
	}
}
