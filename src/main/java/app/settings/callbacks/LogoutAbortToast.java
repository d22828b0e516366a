/*
 * Shows a short toast with the logout-abort message resource over the settings activity.
 */
package app.settings.callbacks;

import android.widget.Toast;

import com.callmama.rcs.R;

import unique.packagename.settings.SettingsActivity;

public class LogoutAbortToast implements Runnable {
    public final SettingsActivity activity;

    public LogoutAbortToast(final SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(){
        Toast.makeText(activity, R.string.settings_logout_abort_msg, Toast.LENGTH_SHORT).show();
    }
}
