package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lib.voip.log.AppLog;
import unique.packagename.Main;

/**
 * The launcher's listener for the first contacts sync ("com.callmama.rcs.CONTACTS_SYNC" with the
 * status "start", "ok" or "fail" in the extra of the same name). When the sync has ended either
 * way the launcher moves on: the events sync is scheduled and the tabs screen opens, which offers
 * the contacts sync again when it did not finish.
 */
public class ContactsSyncReceiver extends BroadcastReceiver {

	public final Main main;

	public ContactsSyncReceiver(Main main) {
		this.main = main;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String status = intent.getStringExtra("com.callmama.rcs.CONTACTS_SYNC");
		AppLog.Logger.debug("ContactsSyncReceiver contacts sync status: " + status);
		if (!"ok".equals(status) && !"fail".equals(status)) {
			return;
		}
		// finishEventsSync finishes the launcher, so a second end report does nothing
		if (!main.isFinishing()) {
			Main.finishEventsSync(main);
		}
	}
}
