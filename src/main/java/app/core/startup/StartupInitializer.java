package app.core.startup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import app.core.cleanup.EventCleanupHelper;
import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;

/**
 * What the launcher starts, besides the sync services, when it hands over to the tabs screen:
 * stale events rows are cleaned up, and the application's screen state receiver (screen off /
 * unlocked, which drives the foreground state) is registered; the application unregisters it when
 * it goes to the background or restarts.
 */
public class StartupInitializer {

	public static void initialize(Activity activity) {
		EventCleanupHelper.cleanup(activity);

		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		// a receiver registered earlier is replaced, so it is never registered twice
		try {
			VippieApplication.instance.unregisterReceiver(VippieApplication.screenStateReceiver);
		} catch (IllegalArgumentException notRegistered) {
			// the first launch of the process
		}
		VippieApplication.instance.registerReceiver(VippieApplication.screenStateReceiver, screenFilter);
		AppLog.Logger.debug("StartupInitializer screen state receiver registered");
	}
}
