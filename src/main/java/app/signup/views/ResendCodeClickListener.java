/*
 * Asks SignUpActivity for a new verification code for the fragment's number. It then restarts the
 * countdown that keeps the resend link disabled.
 */
package app.signup.views;

import android.view.View;

import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class ResendCodeClickListener implements View.OnClickListener {
    public final SignUpCodeFragment fragment;

    public ResendCodeClickListener(SignUpCodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        RegistrationNumber registrationNmber = fragment.registrationNumber;
        if(fragment.getActivity() instanceof  SignUpActivity){
            SignUpActivity activity = (SignUpActivity)fragment.getActivity();
            activity.requestVerification(registrationNmber);
        }

        // The countdown restarts even if the host is not a SignUpActivity and no request was sent.
        fragment.startCountdown();
    }

}
