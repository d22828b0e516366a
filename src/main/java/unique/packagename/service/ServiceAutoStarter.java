/*
 * Starts account registration in two steps. onReceive does not register anything itself: it sets a
 * wake-up alarm that broadcasts a fixed action three seconds later. startServiceIfAllowed, which
 * ServiceAutoStarterHelper calls, reads the auto-start setting. It then either triggers
 * registration through the application or runs event cleanup and logs that the start was skipped.
 */
package unique.packagename.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lib.voip.log.AppLog;

import app.core.cleanup.EventCleanupHelper;
import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;

public class ServiceAutoStarter extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = "com.callmama.rcs.startDialer";
        Intent dialerIntent = new Intent(action);
        // Request code 0 and flags 0 give the same PendingIntent on every receive, so a repeated
        // broadcast replaces the pending alarm instead of adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, dialerIntent, 0);
        long triggerAtTime = System.currentTimeMillis() + 3000;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, sender);
    }

    public static void startServiceIfAllowed(Context aContext)
    {
        AppLog.log.info("ServiceAutoStarter.onReceive()");
        AppSettings settings = (AppSettings) VippieApplication.getAccount();
        // Starts as true, so a missing or unreadable setting counts as allowed.
        boolean isServiceRunAllowed = true;
        try {
            isServiceRunAllowed = settings.config.entries.get("settings_key_service_auto_start").getBoolean();
        } catch (Exception e) {
            // keep the default when the setting cannot be read
        }

        if (isServiceRunAllowed && VippieApplication.isRegisterPossible())
        {
            boolean autoRegisterPossible = ((AppSettings) VippieApplication.getAccount()).isAutoRegisterPossible();
            String formatString = String.format("autoRegisterPossible: %b", autoRegisterPossible);
            AppLog.log.debug(formatString);

            if(autoRegisterPossible)
            {
                AppLog.log.info("Register triggered after phone boot");
                VippieApplication.registerIfPossible(true);
                VippieApplication.triggerRegister();// Trigger register
                // Returning here skips the cleanup below, so cleanup runs only when registration
                // is not triggered.
                return;
            }
        }

        EventCleanupHelper.cleanup(aContext);
        AppLog.log.info("ServiceAutoStarter - Service service start skipped");
    }

}
