/*
 * Receives the email typed into the feedback dialog built in
 * RegistrationResultHandler.onCodeAlreadySent. It starts a SendFeedbackThread with the fragment's
 * sign-up handler, the prepared number and the country ISO, then cancels the dialog.
 */
package registration.ui;

import android.content.DialogInterface;

import app.registration.country.DialogCallback;
import app.registration.signup.SendFeedbackThread;

import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class ConfirmNumberDialogListener implements DialogCallback {

    public final RegistrationFragment f;
    public final RegistrationNumber number;

    public ConfirmNumberDialogListener(RegistrationFragment f, RegistrationNumber number) {
        this.f = f;
        this.number = number;
    }

    @Override
    public void onDialogAction(DialogInterface dialog, Object... params) {
        // params must hold at least one element and the first must be a String, or this line
        // throws.
        String email = (String) params[0];
        new SendFeedbackThread(f.signUpHandler, number.preparedNumber, f.countryIso, email).start();
        dialog.cancel();
    }

    @Override
    public void onDialogDismissed(DialogInterface dialog) {

    }
}
