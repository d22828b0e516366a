package app.registration.callbacks;

import android.view.View;

import com.callmama.rcs.R;

import unique.packagename.registration.id.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.service.cloud.MyFirebaseMessagingService;

public class RegistrationEmailFocusListener implements View.OnFocusChangeListener {



    /**
     * registration fragment
     */
    public final RegistrationFragment fragment;

    /**
     * link to the registration fragment
     * @param registrationFragment  registration fragment
     */
    public RegistrationEmailFocusListener(RegistrationFragment registrationFragment) { fragment = registrationFragment; }

    /**
     * called when the focus changes; the e-mail is checked once the field loses focus
     * @param view view reference
     * @param hasFocus true if the view gained focus, false if it lost it
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The e-mail is validated only on focus loss, never while the user types.
        if ((!hasFocus)) {
            RegistrationParameters rp = RegistrationFragment.buildParameters(fragment, false);
            // The address comes from freshly built parameters, so it reflects the field's current
            // text.
            if (!MyFirebaseMessagingService.PushHelpers.isValidEmail(rp.email)) {
                fragment.emailField.setError(fragment.getString(R.string.registration_invalid_email));
            }
            else {
                // A valid address clears any error left from an earlier check.
                fragment.emailField.setError(null);
            }
        }
    }
}
