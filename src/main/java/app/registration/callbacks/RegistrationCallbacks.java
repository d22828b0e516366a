package app.registration.callbacks;

import android.app.ProgressDialog;
import android.widget.Toast;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.registration.country.DialogChoiceListener;

import com.callmama.rcs.R;

import unique.packagename.registration.id.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import app.registration.signup.RegistrationFlowView;

/**
 * Turns registration flow events into user feedback on the fragment. Most events post a runnable;
 * several events do nothing.
 */
public class RegistrationCallbacks implements RegistrationFlowView {



    /**
     * progress dialog shown while logging in
     */
    public ProgressDialog progressDialog;

    /**
     * fragment
     */
    public final RegistrationFragment fragment;


    /**
     * callbacks for the registration fragment
     * @param registrationFragment reference
     */
    public RegistrationCallbacks(RegistrationFragment registrationFragment) {
        this.fragment = registrationFragment;
    }

    /**
     * called when the user id is already used
     * @param error the message received
     */
    @Override
    public void onNumberMismatch(String error) { //NOSONAR
        RegistrationFragment.hostContextOf(fragment).post(new Runnable() {
            /**
             * tells the user that the id is already used
             */
            @Override
            public void run() {
                // The app name is inserted into the message template.
                String message = fragment.getString(R.string.registration_used_vippie_id, fragment.getString(org.webrtc.R.string.app_name));
                Toast.makeText(RegistrationFragment.activityOf(fragment), message, Toast.LENGTH_LONG).show();
            }
        }, "onUsedVippieId");
    }

    /**
     * called when the account waits for activation
     */
    @Override
    public void onParametersReceived(final RegistrationParameters params, final RegistrationNumber number) {
        RegistrationFragment.contextOf(fragment).post(new Runnable() {
            /**
             * shows the activation dialog
             */
            @Override
            public void run() {
                // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the window fills the width and its
                // height fits the content.
                final ActivationDialogCallback callback = new ActivationDialogCallback(fragment, params.userId, params.password);
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity, R.style.DialogTheme);
                builder.setMessage(fragment.formatMessage(R.string.registration_activation_by_email));
                builder.setPositiveButton(R.string.button_ok, new DialogChoiceListener(callback));
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onDialogDismissed(dialog);
                    }
                });
                builder.show().getWindow().setLayout(-1, -2);
            }
        }, "onWaitingForActivation");
    }

    /**
     * called when user name or password are wrong
     */
    @Override
    public void onTimeout() {
        // Despite the name, a timeout is reported as a wrong user name or password.
        RegistrationFragment.hostOf(fragment).post(new Runnable() {
        /**
         * display wrong user or password message
         */
        @Override
        public void run() {
            Toast.makeText(RegistrationFragment.parentActivityOf(fragment), fragment.getText(R.string.registration_wrong_user_pass), Toast.LENGTH_LONG).show();
            }
        }, "onWrongUserPass");
    }

    /**
     * called when the e-mail is already used
     * @param resp response
     */
    @Override
    public void onSmsFailure(String resp) { //NOSONAR
        // Despite the name, an SMS failure is reported as an e-mail that is already used.
        RegistrationFragment.ownerContextOf(fragment).post(new Runnable() {
            /**
             * display message
             */
            @Override
            public void run() {
                Toast.makeText(RegistrationFragment.ownerActivityOf(fragment), fragment.getText(R.string.registration_used_email), Toast.LENGTH_LONG).show();
            }
        }, "onUsedEmail");
    }

    /**
     * nothing to do
     */
    @Override
    public void onVerificationFailed() { //NOSONAR

    }

    /**
     * nothing to do
     */
    @Override
    public void onVerificationRequested() {//NOSONAR

    }

    /**
     * nothing to do
     */
    @Override
    public void onRetry() {//NOSONAR

    }

    /**
     * called when the request has ended
     */
    @Override
    public void onCodeVerified() {//NOSONAR
        RegistrationFragment.attachedContextOf(fragment).post(new Runnable() {
            /**
             * hides the progress dialog
             */
            @Override
            public void run() {
                // The dialog is cancelled only if it is still showing. The field is nulled either
                // way, so a repeated call is harmless and the next onStart begins from a clean
                // state.
                ProgressDialog progress = progressDialog;
                if ((progress != null) && (progress.isShowing())) {
                    progressDialog.cancel();
                }
                // Dropping the reference lets a later onStart create a new dialog.
                progressDialog = null;
            }
        }, "onEnd");
    }

    /**
     * nothing to do
     */
    @Override
    public void onNumberEntered() {//NOSONAR

    }

    /**
     * nothing to do
     */
    @Override
    public void onRegistrationStarted() {//NOSONAR

    }

    /**
     * called on connection error
     */
    @Override
    public void onRegistrationFailed() {
        // A failed registration is always reported as a connection problem, whatever the cause.
        RegistrationFragment.currentContextOf(fragment).post(new Runnable() {
            /**
             * display message
             */
            @Override
            public void run() {
                Toast.makeText(RegistrationFragment.hostActivityOf(fragment), fragment.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
            }
        }, "onConnectionError");
    }

    /**
     * callback called on account creation
     * @param userId user id
     * @param countryCode country code
     * @param phoneNumber phone number
     * @param number number
     */
    @Override
    public void onAccountCreated(String userId, String countryCode, String phoneNumber, RegistrationNumber number) {
        // Unlike the other callbacks, this one is not posted; the fragment is called directly on
        // the thread that delivers the event.
        RegistrationFragment.showMessageAndSubmit(fragment, userId, countryCode, phoneNumber, number);
    }

    /**
     * called when the e-mail is incorrect
     * @param resp error
     */
    @Override
    public void onError(String resp) { //NOSONAR
        // Any error string is reported as an incorrect e-mail; resp is not shown to the user.
        RegistrationFragment.parentContextOf(fragment).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RegistrationFragment.attachedActivityOf(fragment), fragment.getText(R.string.registration_incorrect_email), Toast.LENGTH_LONG).show();
            }
        }, "onWrongEmail");
    }

    /**
     * called when logging in starts
     */
    @Override
    public void onStart() {
        RegistrationFragment.boundContextOf(fragment).post(new Runnable() {
            /**
             * shows the progress dialog
             */
            @Override
            public void run() {
                // The new dialog replaces the field; a dialog from an earlier onStart that never
                // ended is no longer referenced.
                progressDialog = ProgressDialog.show(RegistrationFragment.currentActivityOf(fragment), fragment.getText(R.string.profile_progress_title), fragment.getText(R.string.registration_loging_in));
            }
        }, "onStart");
    }
}
