/*
 * Applies the result of a username check on the UI thread by reading the response code. "200" is
 * the only success; "408" marks a name in use and "405" a server error. Every other value,
 * including null, gets the generic unexpected-error message.
 */
package app.profile;

import com.callmama.rcs.R;

import unique.packagename.features.profile.MyProfileActivity;

import static unique.packagename.features.profile.MyProfileEntry.USERNAME;

public class UsernameUpdateRunnable implements Runnable {

    public final String responseCode;
    public final String newUsername;
    public final MyProfileActivity activity;

    public UsernameUpdateRunnable(MyProfileActivity myProfileActivity, String responseCode, String newUsername) {
        this.activity = myProfileActivity;
        this.responseCode = responseCode;
        this.newUsername = newUsername;
    }

    @Override
    public void run() {
        if ("408".equals(responseCode)) {
            String errorMessage =
                    activity
                            .formHolder
                            .context
                            .getString(R.string.set_username_already_in_use_please_choose_another);
            // The in-use message is shown on the input layout itself rather than through
            // showError, keeping the form open for another name.
            activity.formHolder.inputLayout.setErrorEnabled(true);
            activity.formHolder.inputLayout.setError(errorMessage);
            activity.formHolder.resetErrors();
        } else if ("405".equals(responseCode)) {
            MyProfileActivity.showError(activity, R.string.set_username_server_error_try_again_later);
        } else if (!"200".equals(responseCode)) {
            MyProfileActivity.showError(activity, R.string.set_username_unexpected_error_try_again_later);
        } else {
            // On success the username view shows the new name, loses its click listener and stops
            // taking focus.
            activity.usernameView.setText(newUsername);
            activity.usernameView.setOnClickListener(null);
            activity.usernameView.setFocusable(false);
            // The editor is fetched from the contact info only when the activity has none yet. The
            // new name is only staged in the preferences editor, not committed here.
            if(activity.editor == null)
                activity.editor = activity.contactInfo.getEditor();
            ((ProfileEditor) activity.editor).editor.putString(USERNAME.name(), newUsername);
            activity.formHolder.dismiss();
        }
    }
}
