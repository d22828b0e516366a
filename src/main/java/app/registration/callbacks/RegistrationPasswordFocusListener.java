package app.registration.callbacks;

import android.view.View;

import com.callmama.rcs.R;

import unique.packagename.registration.id.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationParameters;

public class RegistrationPasswordFocusListener implements View.OnFocusChangeListener {



    /**
     * registration fragment
     */
    public final RegistrationFragment fragment;

    /**
     * link to the registration fragment
     * @param registrationFragment  registration fragment
     */
    public RegistrationPasswordFocusListener(RegistrationFragment registrationFragment) {
        fragment = registrationFragment;
    }

    /**
     * called when the focus changes; the password is checked once the field loses focus
     * @param view view reference
     * @param hasFocus true if the view gained focus, false if it lost it
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Runs on every focus change, gained or lost: mode 3 is set back to 1 and the listener
        // state to 2 before any check.
        if (fragment.state.mode == 3) {
            fragment.state.setMode(1);
            fragment.listener.onStateChanged(2);
        }
        // Validation waits until the field loses focus, so the error never shows while typing.
        if ((!hasFocus)) {
            RegistrationParameters rp = RegistrationFragment.buildParameters(fragment, false);
            if (!fragment.validatePassword(rp.password, false)) {
                fragment.passwordField.setError(fragment.getString(R.string.registration_password_bad));
            }
            else {
                // Clearing the error removes a message left from an earlier failed check.
                fragment.passwordField.setError(null);
            }
        }
    }
}
