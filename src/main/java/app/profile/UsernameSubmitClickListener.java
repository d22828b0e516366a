/*
 * Starts a username change: it reads the trimmed field text, clears earlier form errors, then runs
 * the check on a new thread so the UI thread is not blocked. Results come back through
 * UsernameUpdateRunnable.
 */
package app.profile;

import android.view.View;

import unique.packagename.features.profile.MyProfileActivity;

public class UsernameSubmitClickListener implements View.OnClickListener {

    public final MyProfileActivity activity;

    public UsernameSubmitClickListener(MyProfileActivity myProfileActivity) {
        this.activity = myProfileActivity;
    }

    @Override
    public void onClick(View v) {
        final String username = activity.formHolder.usernameField.getText().toString().trim();

        activity.formHolder.resetErrors();
        new Thread(new UsernameCheckRunnable(activity, username)).start();
    }
}
