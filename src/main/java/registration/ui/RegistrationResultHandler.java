/*
 * Turns sign-up outcomes reported through SignUpView into UI work on a RegistrationFragment. Most
 * callbacks post a tagged runnable through the fragment's presenter. That runnable dismisses the
 * progress dialog and then shows a toast, moves the state controller to state 2 or 7, or reopens
 * the create-number dialog. Credentials that are ready go to the fragment's overridable
 * saveUserData or to onRegistrationComplete. onNumberPending does nothing, onCodeAlreadySent runs
 * directly instead of being posted, and onFeedbackSent posts only a toast without dismissing
 * progress.
 */
package registration.ui;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.callmama.rcs.R;

import app.registration.country.BaseRegistrationFragment;
import app.registration.country.InputDialogListener;
import app.registration.signup.SignUpView;

import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * Each callback posts a runnable under a tag through the fragment's presenter. The runnable
 * dismisses the progress dialog before any message or state change.
 */
public class RegistrationResultHandler implements SignUpView {

    /**
     * Every callback reads from and acts on this fragment; its presenter, progress dialog, state
     * controller and activity are all reached through it.
     */
    public final RegistrationFragment fragment;

    public RegistrationResultHandler(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNumberPending(RegistrationNumber number) {

    }

    @Override
    public void onNumberInUse(final RegistrationNumber number) {
        // Shows the too-many-SMS toast, then reopens the create-number dialog with the number this
        // callback received.
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_too_many_sms_request_from_the_same_device), Toast.LENGTH_LONG).show();
                fragment.showCreateNumberDialog(number);
            }
        }, "onTooManySmsRequests");
    }

    @Override
    public void onInvalidNumber() {
        // Like the other toast-only callbacks below, this dismisses progress and shows a message
        // but leaves the state controller and dialogs alone.
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_too_many_authorisation_attempts), Toast.LENGTH_LONG).show();
            }
        }, "onTooManyAuthorizationAttempts");
    }

    @Override
    public void onRegistrationStarted() {
        // Only dismisses the progress dialog; no message or state change follows.
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
            }
        }, "onUnknownError");
    }

    @Override
    public void onVerificationRequested() {
        // Same as onRegistrationStarted: the progress dialog is the only thing touched.
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
            }
        }, "onUnknownError");
    }

    @Override
    public void onCredentialsReady(final String currUserName, final String currentPassword, final RegistrationNumber currentNumber) {
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                // The calls go through BaseRegistrationFragment's overridable methods, so a
                // ChangeNumberFragment shows its set-new-number text, then saves the credentials
                // and removes itself; an empty string is passed as rpid.
                BaseRegistrationFragment baseFragment = fragment;
                String message = baseFragment.getActivatedMessage();
                Toast.makeText(baseFragment.activity, message, Toast.LENGTH_LONG).show();
                baseFragment.saveUserData(currUserName, currentPassword, "", currentNumber);
            }
        }, "onAccountActivated");
    }

    @Override
    public void onStateChecked(final Boolean sendCode, final RegistrationNumber newNumber) {
        // sendCode is unboxed, so it must not be null. Example: true dismisses progress and moves
        // to state 2; false dismisses progress and reopens the create-number dialog with
        // newNumber.
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                if (sendCode) {
                    fragment.dismissProgress();
                    fragment.stateController.onStateChanged(2);


                } else {
                    fragment.dismissProgress();
                    fragment.showCreateNumberDialog(newNumber);
                }
            }
        }, "onSmsState");
    }

    @Override
    public void onCodeRequested(RegistrationNumber newNumber) {
        // Ignores newNumber and always moves to state 2 after dismissing progress, as
        // onStateChecked does when sendCode is true.
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                fragment.stateController.onStateChanged(2);
            }
        }, "onSmsPending");
    }

    @Override
    public void onNumberDuplicate(final RegistrationNumber number) {
        // Follows the same dialog path as onNumberInUse, but shows no toast.
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                fragment.showCreateNumberDialog(number);
            }
        }, "onBlacklistedNumberSmsSentError");
    }

    @Override
    public void onNumberBlocked() {
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_already_exist_number), Toast.LENGTH_LONG).show();
            }
        }, "onAlreadyExistNumberError");
    }

    @Override
    public void onNumberEntered() {
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                // Shows a literal, untranslated message instead of a string resource.
                Toast.makeText(fragment.activity, "Badly deactivated account error", Toast.LENGTH_LONG).show();
            }
        }, "onBadlyDeactivatedAccount");
    }

    @Override
    public void onCodeAlreadySent(RegistrationNumber number) {
        // Unlike the other callbacks, this runs directly on the calling thread instead of being
        // posted through the presenter.
        fragment.dismissProgress();
        // pendingState is set to true before the dialog is shown and is not reset here.
        fragment.pendingState = true;
        Activity host = fragment.activity;
        ConfirmNumberDialogListener callback = new ConfirmNumberDialogListener(fragment, number);
        EditText input = new EditText(host);
        input.setHint(host.getString(R.string.registration_feedback_email_hint));
        // The dialog uses DialogTheme and holds only the email EditText with its hint.
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(host, R.style.DialogTheme);
        // InputDialogListener gets both the callback and the EditText; ConfirmNumberDialogListener
        // then expects the email as its first parameter.
        localBuilder.setPositiveButton(R.string.button_ok, new InputDialogListener(callback, input));
        String title = host.getString(R.string.registration_feedback_sending);
        localBuilder.setTitle(title);
        localBuilder.setView(input);
        AlertDialog dialog = localBuilder.create();
        // Width -1 and height -2 are the LayoutParams match-parent and wrap-content values, set on
        // the created window before show.
        dialog.getWindow().setLayout(-1, -2);
        dialog.show();
    }

    @Override
    public void onCodeSentSms() {
        // After the callback-started toast, moves to state 7; no other callback here sets that
        // state.
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_callback_started), Toast.LENGTH_LONG).show();
                fragment.stateController.onStateChanged(7);
            }
        }, "onCallbackStarted");
    }

    @Override
    public void onRetryLater() {
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_wrong_authorisation_code), Toast.LENGTH_LONG).show();
            }
        }, "onWrongAuthorizationCode");
    }

    @Override
    public void onLoginReady(final String currUserName, final String currentPassword, final RegistrationNumber currentNumber) {
        // Hands the credentials to onRegistrationComplete with an empty rpid instead of calling
        // saveUserData, and shows no toast.
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                fragment.onRegistrationComplete(currUserName, currentPassword, "", currentNumber);
            }
        }, "onAccountAlreadyExists");
    }

    @Override
    public void onResetRequired() {
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                Toast.makeText(fragment.activity, R.string.registration_try_in_hour, Toast.LENGTH_LONG).show();
            }
        }, "onApiErrorSmsSentError");
    }

    @Override
    public void onRegistrationFailed() {
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
            }
        }, "onConnectionError");
    }

    /**
     * Returns to state 2 once the progress dialog is dismissed.
     */
    @Override
    public void onHideProgress() {
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                fragment.stateController.onStateChanged(2);
            }
        }, "onAccountActivationError");
    }

    @Override
    public void onNumberRejectedFormat() {
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_already_assigned_number), Toast.LENGTH_LONG).show();
            }
        }, "onAlreadyAssignedNumberError");
    }

    @Override
    public void onPendingVerification() {
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                fragment.dismissProgress();
                Toast.makeText(fragment.activity, R.string.registration_wrong_number, Toast.LENGTH_LONG).show();
            }
        }, "onWrongNumberSmsSentError");
    }

    @Override
    public void onFeedbackSent(final boolean sended) {
        // Shows the success text or the error text for feedback depending on sended; the progress
        // dialog is left as it is.
        fragment.presenter.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sended ? fragment.activity : fragment.activity, fragment.getText(sended ? R.string.registration_we_will_get : R.string.registration_we_will_get_error), Toast.LENGTH_LONG).show();
            }
        }, "onFeedbackSent");
    }
}
