/*
 * Confirm-button listener that hands the logout on to the settings activity by sending an empty
 * message with what code 0 to its handler.
 */
package app.settings.callbacks;

import android.content.DialogInterface;

import unique.packagename.settings.SettingsActivity;

public class LogoutConfirmListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public LogoutConfirmListener(final SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.handler.sendEmptyMessage(0);

    }
}
