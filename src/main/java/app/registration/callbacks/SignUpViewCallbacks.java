/*
 * Turns the results of the phone-number login flow, which SignUpByNumberHandler reports through
 * the SignUpView interface, into UI reactions on LoginFragment. The callbacks that react hand a
 * Runnable with a tag string to fragment.presenter.execute, and each runnable first closes the
 * progress dialog through a LoginFragment static handler. A requested SMS code or an unregistered
 * number leads to SingleActivityRegistration with registration type 1. In those cases the current
 * activity and those below it with the same affinity are finished.
 */
package app.registration.callbacks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.callmama.rcs.R;

import app.registration.country.DialogCallback;
import app.registration.country.DialogChoiceListener;
import app.registration.country.DialogCloseListener;
import app.registration.signup.SignUpView;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class SignUpViewCallbacks implements SignUpView {

    private final LoginFragment fragment;

    public SignUpViewCallbacks(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNumberEntered() {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.showBadlyDeactivatedError(fragment);
                Toast.makeText(fragment.activity, "Badly deactivated account error", Toast.LENGTH_LONG).show();
            }
        }, "onConnectionError");
    }

    @Override
    public void onLoginReady(final String email, final String password, final RegistrationNumber number) {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleAccountWithoutSms(fragment);
                // No token is available on this path, so an empty string is passed where
                // LoginFlowCallbacks passes the server token.
                fragment.onRegistrationComplete(email, password, "", number);
            }
        }, "onConnectionError");
    }


    @Override
    public void onRegistrationFailed() {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.showConnectionError(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
            }
        }, "onConnectionError");
    }

    @Override
    public void onCodeRequested(RegistrationNumber number) {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleSmsPending(fragment);
            }
        }, "onSmsPending");

        // Runs outside the runnable, on the thread that delivered the callback. It uses
        // fragment.registrationNumber, set by LoginClickListener, rather than the number argument.
        Intent intent = RegistrationFragment.putNumberExtra(
                SingleActivityRegistration.withRegistrationType(
                        new Intent(fragment.activity, SingleActivityRegistration.class),
                        1),
                fragment.registrationNumber)
                .putExtra("registration_state_extra", 2);
        fragment.activity.startActivity(intent);
        // finishAffinity closes this activity and those beneath it in the task with the same
        // affinity, so Back does not return to the login screen.
        ActivityCompat.finishAffinity(fragment.activity);
    }

    @Override
    public void onNumberPending(final RegistrationNumber number) {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.showNoAccountDialog(fragment);

                Activity activ = fragment.activity;
                // preparedNumber is shown with a leading "+"; for example, 48600100200 becomes
                // +48600100200.
                String smsNumber = "+" + number.preparedNumber;

                // onDialogAction starts registration for the pending number, passed as the number
                // extra; onDialogDismissed is empty.
                DialogCallback dialogCallback = new DialogCallback() {

                    @Override
                    public void onDialogAction(DialogInterface dialogInterface, Object... args) {

                        Intent i = RegistrationFragment
                                .putNumberExtra(
                                        SingleActivityRegistration.withRegistrationType(
                                                new Intent(LoginFragment.getActivityOf(fragment), SingleActivityRegistration.class),
                                                1),
                                        number);

                        fragment.activity.startActivity(i);
                        ActivityCompat.finishAffinity(fragment.activity);
                    }

                    @Override
                    public void onDialogDismissed(DialogInterface dialog) {

                    }
                };

                View donateView = activ.getLayoutInflater().inflate(R.layout.registration_dialog_number_create_ask, null);

                TextView smsNumberView = donateView.findViewById(R.id.registration_dialog_sms_number);

                // The null check keeps the dialog working with a layout that lacks the number
                // view.
                if (smsNumberView != null) {
                    smsNumberView.setText(smsNumber);
                }

                AlertDialog.Builder adb = new AlertDialog.Builder(activ, R.style.DialogTheme);
                adb.setView(donateView);
                // Yes goes through DialogChoiceListener and No through DialogCloseListener, both
                // wrapping the same callback.
                adb.setPositiveButton(activ.getString(R.string.button_yes), new DialogChoiceListener(dialogCallback));
                adb.setNegativeButton(activ.getString(R.string.button_no), new DialogCloseListener(dialogCallback));

                // Stretches the shown dialog's window to full width while its height wraps the
                // content.
                adb.show().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }, "onNoAccountError");
    }

    /**
     * The callbacks from here on are empty, so those results change nothing on this screen, and
     * the progress dialog stays open for them.
     */
    @Override
    public void onNumberInUse(RegistrationNumber number) {
    }

    @Override
    public void onInvalidNumber() {
    }

    @Override
    public void onRegistrationStarted() {
    }

    @Override
    public void onVerificationRequested() {
    }

    @Override
    public void onCredentialsReady(String username, String password, RegistrationNumber number) {
    }

    @Override
    public void onStateChecked(Boolean stateInformation, RegistrationNumber number) {
    }

    @Override
    public void onNumberDuplicate(RegistrationNumber number) {
    }

    @Override
    public void onNumberBlocked() {
    }

    @Override
    public void onCodeAlreadySent(RegistrationNumber number) {
    }

    @Override
    public void onCodeSentSms() {
    }

    @Override
    public void onRetryLater() {
    }

    @Override
    public void onResetRequired() {
    }

    @Override
    public void onHideProgress() {
    }

    @Override
    public void onNumberRejectedFormat() {
    }

    @Override
    public void onPendingVerification() {
    }

    @Override
    public void onFeedbackSent(boolean result) {
    }

}
