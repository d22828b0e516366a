/*
 * Signals a finished deactivation by sending an empty message with what code 1 to the settings
 * activity's handler, which decides what follows; LogoutConfirmListener sends code 0 instead.
 */
package app.settings.callbacks;

import unique.packagename.settings.SettingsActivity;

public class DeactivateSuccessRunnable implements Runnable {
    public final SettingsActivity activity;

    public DeactivateSuccessRunnable(final SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(){
        activity.handler.sendEmptyMessage(1);
    }
}
