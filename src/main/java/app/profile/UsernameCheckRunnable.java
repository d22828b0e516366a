/*
 * Checks a username through the activity's static checker in the calling thread, a new one when
 * started by UsernameSubmitClickListener. It then hands the response code and the requested name
 * to UsernameUpdateRunnable on the UI thread.
 */
package app.profile;

import unique.packagename.features.profile.MyProfileActivity;

public class UsernameCheckRunnable implements Runnable {

    public final MyProfileActivity activity;
    public final String username;

    public UsernameCheckRunnable(MyProfileActivity myProfileActivity, String username) {
        this.activity = myProfileActivity;
        this.username = username;
    }

    @Override
    public void run() {
        String responseCode = MyProfileActivity.checkUsername(activity, username);
        activity.runOnUiThread(new UsernameUpdateRunnable(activity, responseCode, username));
    }
}
