package app.registration.callbacks;

import android.view.View;

import com.callmama.rcs.R;

import unique.packagename.registration.id.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationParameters;

public class ConfirmPasswordFocusListener implements View.OnFocusChangeListener {



    /**
     * registration fragment
     */
    public final RegistrationFragment fragment;

    /**
     * link to the registration fragment
     * @param registrationFragment  registration fragment
     */
    public ConfirmPasswordFocusListener(RegistrationFragment registrationFragment) {
        fragment = registrationFragment;
    }

    /**
     * called when the focus changes; both passwords are compared once the field loses focus
     * @param view view reference
     * @param hasFocus true if the view gained focus, false if it lost it
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Checked only when this field loses focus; editing the first password afterwards does not
        // re-run this comparison.
        if ((!hasFocus)) {
            RegistrationParameters rp = RegistrationFragment.buildParameters(fragment, false);
            // String.equals is exact and case-sensitive; two empty fields count as a match.
            if (!rp.password.equals(rp.passwordConfirmation)) {
                fragment.confirmPasswordField.setError(fragment.getString(R.string.registration_password_not_match));
            }
            else {
                // Clears an earlier mismatch message once the two values agree.
                fragment.confirmPasswordField.setError(null);
            }
        }
    }
}
