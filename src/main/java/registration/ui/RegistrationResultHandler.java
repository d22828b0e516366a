package registration.ui;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;

import com.callmama.rcs.R;

import app.registration.country.BaseRegistrationFragment;
import app.registration.country.InputDialogListener;
import app.registration.signup.SignUpView;

import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * Each callback posts a runnable under a tag through its matching fragment poster. The runnable
 * calls the matching prepare method before any message or state change.
 */
public class RegistrationResultHandler implements SignUpView {

    public final RegistrationFragment fragment;

    public RegistrationResultHandler(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNumberPending(RegistrationNumber number) {

    }

    /**
     * Shows the too-many-SMS message, then reopens the create-number dialog for the same number.
     */
    @Override
    public void onNumberInUse(final RegistrationNumber number) {
        RegistrationFragment.getTooManySmsRequestsPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareTooManySmsRequests(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_too_many_sms_request_from_the_same_device), Toast.LENGTH_LONG).show();
                fragment.showCreateNumberDialog(number);
            }
        }, "onTooManySmsRequests");
    }

    /**
     * Shows the too-many-authorisation-attempts message and changes no state here.
     */
    @Override
    public void onInvalidNumber() {
        RegistrationFragment.getTooManyAuthorizationAttemptsPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareTooManyAuthorizationAttempts(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_too_many_authorisation_attempts), Toast.LENGTH_LONG).show();
            }
        }, "onTooManyAuthorizationAttempts");
    }

    /**
     * This and onVerificationRequested both post under the onUnknownError tag and show no message.
     */
    @Override
    public void onRegistrationStarted() {
        RegistrationFragment.getRegistrationUnknownErrorPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareRegistrationUnknownError(fragment);
            }
        }, "onUnknownError");
    }

    @Override
    public void onVerificationRequested() {
        RegistrationFragment.getVerificationUnknownErrorPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareVerificationUnknownError(fragment);
            }
        }, "onUnknownError");
    }

    /**
     * The activated message is shown before the data is saved, and rpid is passed as an empty
     * string.
     */
    @Override
    public void onCredentialsReady(final String currUserName, final String currentPassword, final RegistrationNumber currentNumber) {
        RegistrationFragment.getAccountActivatedPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareAccountActivated(fragment);
                BaseRegistrationFragment baseFragment = fragment;
                String message = baseFragment.getActivatedMessage();
                Toast.makeText(baseFragment.activity, message, Toast.LENGTH_LONG).show();
                baseFragment.saveUserData(currUserName, currentPassword, "", currentNumber);
            }
        }, "onAccountActivated");
    }

    /**
     * sendCode is unboxed inside run(), so a null value throws there. True moves to state 2; false
     * reopens the create-number dialog.
     */
    @Override
    public void onStateChecked(final Boolean sendCode, final RegistrationNumber newNumber) {
        RegistrationFragment.getSmsStatePoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                if (sendCode) {
                    RegistrationFragment.prepareSmsState(fragment);
                    fragment.stateController.onStateChanged(2);


                } else {
                    fragment.showCreateNumberDialog(newNumber);
                }
            }
        }, "onSmsState");
    }

    /**
     * Moves to state 2, the same state a positive state check reaches.
     */
    @Override
    public void onCodeRequested(RegistrationNumber newNumber) {
        RegistrationFragment.getSmsPendingPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareSmsPending(fragment);
                fragment.stateController.onStateChanged(2);
            }
        }, "onSmsPending");
    }

    /**
     * Reopens the create-number dialog with the same number.
     */
    @Override
    public void onNumberDuplicate(final RegistrationNumber number) {
        RegistrationFragment.getBlacklistedNumberPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareBlacklistedNumber(fragment);
                fragment.showCreateNumberDialog(number);
            }
        }, "onBlacklistedNumberSmsSentError");
    }

    @Override
    public void onNumberBlocked() {
        RegistrationFragment.getAlreadyExistNumberPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareAlreadyExistNumber(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_already_exist_number), Toast.LENGTH_LONG).show();
            }
        }, "onAlreadyExistNumberError");
    }

    /**
     * The toast text is a literal, not a string resource.
     */
    @Override
    public void onNumberEntered() {
        RegistrationFragment.getBadlyDeactivatedAccountPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareBadlyDeactivatedAccount(fragment);
                Toast.makeText(fragment.activity, "Badly deactivated account error", Toast.LENGTH_LONG).show();
            }
        }, "onBadlyDeactivatedAccount");
    }

    /**
     * Unlike the other callbacks, this runs directly rather than through a poster, so it must be
     * called on a thread that may create and show dialogs. pendingState is set before the dialog
     * appears.
     */
    @Override
    public void onCodeAlreadySent(RegistrationNumber number) {
        RegistrationFragment.prepareFeedbackDialog(fragment);
        fragment.pendingState = true;
        Activity host = fragment.activity;
        ConfirmNumberDialogListener callback = new ConfirmNumberDialogListener(fragment, number);
        EditText input = new EditText(host);
        input.setHint(host.getString(R.string.registration_feedback_email_hint));
        c.a.k.i_2.a localBuilder = new c.a.k.i_2.a(host, R.style.DialogTheme);
        // OK hands the callback and the input field to InputDialogListener.
        localBuilder.g(R.string.button_ok, new InputDialogListener(callback, input));
        c.a.k.i_2 dialog = localBuilder.a();
        String title = host.getString(R.string.registration_feedback_sending);
        // title and input view are set directly on the dialog's controller
        AlertController controller = dialog.b;
        controller.f = title;
        TextView textView = controller.F;
        // The title view may not exist yet; the controller field covers that case.
        if (textView != null)
            textView.setText(title);
        controller = dialog.b;
        controller.h = input;
        controller.i = 0;
        controller.n = false;
        // Width MATCH_PARENT and height WRAP_CONTENT, set before show().
        dialog.getWindow().setLayout(-1, -2);
        dialog.show();
    }

    /**
     * Moves to state 7 after the callback-started message.
     */
    @Override
    public void onCodeSentSms() {
        RegistrationFragment.getCallbackStartedPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareCallbackStarted(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_callback_started), Toast.LENGTH_LONG).show();
                fragment.stateController.onStateChanged(7);
            }
        }, "onCallbackStarted");
    }

    @Override
    public void onRetryLater() {
        RegistrationFragment.getWrongAuthorizationCodePoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareWrongAuthorizationCode(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_wrong_authorisation_code), Toast.LENGTH_LONG).show();
            }
        }, "onWrongAuthorizationCode");
    }

    /**
     * Completes registration with an empty rpid and shows no toast.
     */
    @Override
    public void onLoginReady(final String currUserName, final String currentPassword, final RegistrationNumber currentNumber) {
        RegistrationFragment.getAccountAlreadyExistsPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareAccountAlreadyExists(fragment);
                fragment.onRegistrationComplete(currUserName, currentPassword, "", currentNumber);
            }
        }, "onAccountAlreadyExists");
    }

    @Override
    public void onResetRequired() {
        RegistrationFragment.getApiErrorPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareApiError(fragment);
                Toast.makeText(fragment.activity, R.string.registration_try_in_hour, Toast.LENGTH_LONG).show();
            }
        }, "onApiErrorSmsSentError");
    }

    @Override
    public void onRegistrationFailed() {
        RegistrationFragment.getConnectionErrorPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareConnectionError(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
            }
        }, "onConnectionError");
    }

    /**
     * Returns to state 2 after the activation error is prepared.
     */
    @Override
    public void onHideProgress() {
        RegistrationFragment.getAccountActivationErrorPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareAccountActivationError(fragment);
                fragment.stateController.onStateChanged(2);
            }
        }, "onAccountActivationError");
    }

    @Override
    public void onNumberRejectedFormat() {
        RegistrationFragment.getAlreadyAssignedNumberPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareAlreadyAssignedNumber(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_already_assigned_number), Toast.LENGTH_LONG).show();
            }
        }, "onAlreadyAssignedNumberError");
    }

    @Override
    public void onPendingVerification() {
        RegistrationFragment.getWrongNumberPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                RegistrationFragment.prepareWrongNumber(fragment);
                Toast.makeText(fragment.activity, R.string.registration_wrong_number, Toast.LENGTH_LONG).show();
            }
        }, "onWrongNumberSmsSentError");
    }

    /**
     * Both the toast context and the message depend on whether sending succeeded.
     */
    @Override
    public void onFeedbackSent(final boolean sended) {
        RegistrationFragment.getFeedbackSentPoster(fragment).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sended ? RegistrationFragment.getFeedbackSuccessContext(fragment) : RegistrationFragment.getFeedbackErrorContext(fragment), fragment.getText(sended ? R.string.registration_we_will_get : R.string.registration_we_will_get_error), Toast.LENGTH_LONG).show();
            }
        }, "onFeedbackSent");
    }
}
