/*
 * When the username field loses focus, validates it with validateUsername and sets or clears an
 * inline error on that field.
 */
package app.signup.views;

import android.view.View;

import com.callmama.rcs.R;

import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.service.cloud.MyFirebaseMessagingService;

public class UsernameFocusListener implements View.OnFocusChangeListener{

    public final SignUpByUsernameFragment fragment;

    public UsernameFocusListener(SignUpByUsernameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            RegistrationParameters parameters = SignUpByUsernameFragment.collectParameters(fragment, false);
            // The result is a string resource id, not a boolean; only the "correct" id counts as
            // valid.
            int code = MyFirebaseMessagingService.PushHelpers.validateUsername(parameters.username);
            boolean usernameValid = (code == R.string.set_username_msg_username_correct);
            if (!usernameValid) {
                // Any other id becomes the error text, formatted with the app name, the same text
                // continue shows as a toast.
                String message = fragment.formatMessage(code);
                fragment.usernameField.setError(message);
            } else {
                fragment.usernameField.setError(null);
            }
        }
    }
}
