/*
 * Account manager callback that runs once the account operation finishes. It restarts SIP services
 * from the settings activity and then removes the contacts account, without reading the Boolean
 * result held in the future.
 */
package app.settings.callbacks;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsActivity;

public class LogoutCallback implements AccountManagerCallback<Boolean> {
    public final SettingsActivity activity;
    public LogoutCallback(final SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(final AccountManagerFuture<Boolean> booleanAccountManagerFuture) {
        VippieApplication.initSipServices(activity);
        SettingsActivity.removeContactsAccount(activity);
    }
}
