/*
 * Keeps the call-through setting in step with a switch on the call-through screen. The screen's
 * controls follow the switch at once, then the new state goes into the account's settings, and it
 * is saved to the default preferences only when that write is accepted.
 */
package app.settings.callbacks;

import android.widget.CompoundButton;

import unique.packagename.VippieApplication;
import unique.packagename.settings.CallthroughActivity;

import lib.voip.log.AppLog;

public class CallthroughToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final CallthroughActivity activity;

    public CallthroughToggleListener(final CallthroughActivity activity){
        this.activity = activity;
    }
    @Override
    public void onCheckedChanged(CompoundButton button, boolean value) {
        CallthroughActivity.enableControls(activity, value);
        // Throws ClassCastException if the account is not an AppSettings.
        AppSettings account = (AppSettings) VippieApplication.getAccount();
        boolean success = account.settings.setBoolean("settings_key_callthru_enabled", value);
        if (success){
            account.settings.saveToDefaultPrefs();
            AppLog.Logger.verbose("Saved ThruEnabled enabled" );
        }
        else{
            AppLog.Logger.error("Couldn't save ThruEnabled enabled");
        }

    }
}
