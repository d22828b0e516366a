/*
 * Focus listener for the username field of the id RegistrationFragment. Any focus change moves
 * mode 3 to mode 1 and reports state 2 to the fragment's listener. Losing focus validates the
 * username built from the current form.
 */
package app.registration.callbacks;

import android.view.View;

import com.callmama.rcs.R;

import unique.packagename.registration.id.RegistrationFragment;
import unique.packagename.service.cloud.MyFirebaseMessagingService;

public class NumberFocusListener implements View.OnFocusChangeListener {

    private final RegistrationFragment fragment;

    public NumberFocusListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (fragment.state.mode == 3) {
            fragment.state.setMode(1);
            fragment.listener.onStateChanged(2);
        }

        if (!hasFocus) {
            int validationResult = MyFirebaseMessagingService.PushHelpers.validateUsername(RegistrationFragment.buildParameters(fragment, false).username);
            // validateUsername returns a string resource id, and only the username-correct id
            // counts as valid. Any other id is formatted into the error text, while setError(null)
            // clears a previous error.
            boolean correct = validationResult == R.string.set_username_msg_username_correct;

            if (!correct) {
                String message = fragment.formatMessage(validationResult);
                fragment.usernameField.setError(message);
            } else {
                fragment.usernameField.setError(null);
            }
        }
    }
}
