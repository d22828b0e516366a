/*
 * Handles the request-a-call link on the code screen. It shows a progress dialog and passes it to
 * the presenter's start2, together with the registration number held by SignUpCodeFragment.
 */
package app.signup.views;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.callmama.rcs.R;

import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class RequestCallClickListener implements View.OnClickListener {

    public final SignUpCodeFragment fragment;

    public RequestCallClickListener(SignUpCodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        RegistrationNumber registrationNmber = fragment.registrationNumber;
        if(fragment.getActivity() instanceof  SignUpActivity){
            SignUpActivity activity = (SignUpActivity)fragment.getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The dialog cannot be cancelled by the user. This listener keeps no reference to it
            // after handing it to start2.
            builder.setCancelable(false);
            builder.setView(R.layout.layout_progress_dialog);
            AlertDialog dialog = builder.create();
            dialog.show();
            activity.presenter.start2(registrationNmber, "-2", false, dialog);
        }
    }
}
