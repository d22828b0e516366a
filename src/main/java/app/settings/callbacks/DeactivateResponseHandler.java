/*
 * Runs the account deactivation and routes its status code through the activity's handler, so the
 * follow-up work runs on that handler's thread. A "200" posts DeactivateSuccessRunnable, and any
 * other non-null code posts DeactivateErrorToast.
 */
package app.settings.callbacks;

import lib.voip.log.AppLog;

import unique.packagename.settings.SettingsActivity;

public class DeactivateResponseHandler implements Runnable {
    public final SettingsActivity activity;
    public DeactivateResponseHandler(final SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String statusCode = SettingsActivity.deactivateAccount(activity);
        String msg = "SettingsActivity: ws response after deactivate: " + statusCode;
        AppLog.Logger.debug(msg);
        // A null status is only logged, and neither a success step nor an error step is posted.
        if (statusCode != null){
            if ("200".equals(statusCode)) {
                activity.handler.post(new DeactivateSuccessRunnable(activity));
            }
            else {
                activity.handler.post(new DeactivateErrorToast(this));
            }
        }
    }
}
