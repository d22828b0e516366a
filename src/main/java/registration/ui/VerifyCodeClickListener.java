/*
 * Checks the typed verification code and, if it is valid, moves to state 9, shows a progress
 * dialog and submits the code with a number normalized the same way SendCodeClickListener does.
 */
package registration.ui;

import android.app.ProgressDialog;
import android.view.View;

import com.callmama.rcs.R;

import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class VerifyCodeClickListener implements View.OnClickListener {

    public final RegistrationFragment f;

    public VerifyCodeClickListener(RegistrationFragment f) {
        this.f = f;
    }

    @Override
    public void onClick(View v) {
        String verificationCode = f.verificationCodeField.getText().toString();
        boolean isCodeValid;
        try {
            int verificationCodeInt = Integer.parseInt(verificationCode);
            // A code is valid if it parses to 1000..9999: "1234" passes, "0123" parses to 123 and
            // fails, and empty or non-numeric text throws and fails.
            isCodeValid = verificationCodeInt >= 1000 && verificationCodeInt <= 9999;
        } catch (Exception e) {
            isCodeValid = false;
        }
        if (isCodeValid) {
            f.stateController.onStateChanged(9);
            RegistrationNumber registrationNumber = new RegistrationNumber(f.getSelectedIso(), f.getSelectedDialCode(), RegistrationFragment.normalizeNumber(f.getEnteredNumber(), f.getSelectedDialCode()));
            f.progressDialog = ProgressDialog.show(f.activity, f.getText(R.string.profile_progress_title), f.getText(R.string.please_wait));
            // The original string is submitted, not the parsed int.
            f.signUpHandler.submitCode(registrationNumber, verificationCode, f.isUpdateMode);

        } else {
            f.verificationCodeField.setError(f.getText(R.string.registration_invalid_verification_code));
        }

    }
}
