/*
 * Confirms sending the code for the number shown in SendCodeClickListener's dialog. It starts the
 * sign-up request through the fragment's handler, shows a blocking progress dialog and closes the
 * confirm dialog.
 */
package registration.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.callmama.rcs.R;

import app.registration.country.DialogCallback;

import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class ResendSmsDialogListener implements DialogCallback {

    public final RegistrationFragment f;
    public final RegistrationNumber number;

    public ResendSmsDialogListener(RegistrationFragment f, RegistrationNumber number) {
        this.f = f;
        this.number = number;
    }

    @Override
    public void onDialogAction(DialogInterface v, Object... params) {
        f.signUpHandler.start2(number, "-1", f.isUpdateMode, null);
        // Stored in f.progressDialog; RegistrationResultHandler's callbacks call dismissProgress
        // when a result arrives.
        f.progressDialog = ProgressDialog.show(f.activity, f.getText(R.string.profile_progress_title), f.getText(R.string.please_wait));
        v.cancel();
    }

    @Override
    public void onDialogDismissed(DialogInterface v) {

    }

}
