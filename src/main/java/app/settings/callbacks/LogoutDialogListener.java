/*
 * Button listener that sends a logout request through HttpRequestSender for the settings activity,
 * passing false and an empty string as the other arguments.
 */
package app.settings.callbacks;

import android.content.DialogInterface;

import common.http.HttpRequestSender;

import unique.packagename.settings.SettingsActivity;

public class LogoutDialogListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public LogoutDialogListener(final SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        HttpRequestSender.send(false, activity, "", "logout");
    }
}
