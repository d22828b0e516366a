package app.core.registration.signup;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.callmama.rcs.R;

import app.registration.signup.RegistrationFlowView;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

/**
 * Results of the username login and sign-up threads (RegistrationHandler) shown on SignUpActivity.
 * The threads call from their own worker thread, so every callback moves to the UI thread. A login
 * ends in completeRegistration; a sign-up waits for its e-mail activation on the login form; every
 * failure hides the progress dialog and says why.
 */
public class SignUpViewAdapter implements RegistrationFlowView {

    public final SignUpActivity activity;

    public SignUpViewAdapter(SignUpActivity activity) {
        this.activity = activity;
    }

    public void hideAndToast(final CharSequence message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideProgressDialog();
                if (message != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public String appName() {
        return activity.getString(R.string.app_name);
    }

    /**
     * A request starts: shows the progress dialog unless one is up already.
     */
    @Override
    public void onStart() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.progressDialog == null && !activity.isFinishing()) {
                    activity.progressDialog = ProgressDialog.show(activity,
                            activity.getText(R.string.profile_progress_title),
                            activity.getText(R.string.registration_loging_in));
                }
            }
        });
    }

    /**
     * A request has ended (a login goes on with the profile download).
     */
    @Override
    public void onCodeVerified() {
        hideAndToast(null);
    }

    /**
     * Sign-up accepted: the account waits for its activation link. The login form opens with the
     * new name and password filled in.
     */
    @Override
    public void onParametersReceived(final RegistrationParameters parameters, final RegistrationNumber number) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideProgressDialog();
                Toast.makeText(activity, activity.getString(R.string.registration_activation_by_email, appName()),
                        Toast.LENGTH_LONG).show();
                activity.showRegistrationFragment(parameters, number);
            }
        });
    }

    /**
     * Logged in and the profile is here: stores the account and goes on to Main.
     */
    @Override
    public void onAccountCreated(final String id, final String password, final String displayName,
                                 final RegistrationNumber number) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideProgressDialog();
                activity.completeRegistration(id, password, displayName == null ? "" : displayName, number);
            }
        });
    }

    /** User name taken or malformed. */
    @Override
    public void onNumberMismatch(String username) {
        hideAndToast(activity.getString(R.string.registration_used_vippie_id, appName()));
    }

    /** E-mail used by another account. */
    @Override
    public void onSmsFailure(String email) {
        hideAndToast(activity.getText(R.string.registration_used_email));
    }

    /** E-mail malformed. */
    @Override
    public void onError(String email) {
        hideAndToast(activity.getText(R.string.registration_incorrect_email));
    }

    /** Wrong user name or password. */
    @Override
    public void onTimeout() {
        hideAndToast(activity.getText(R.string.registration_wrong_user_pass));
    }

    /** The account is not activated yet. */
    @Override
    public void onRetry() {
        hideAndToast(activity.getText(R.string.registration_not_activated));
    }

    /** The account may not log in from one more device. */
    @Override
    public void onVerificationFailed() {
        hideAndToast(activity.getString(R.string.registration_too_many_devices, appName()));
    }

    /** An answer the app doesn't know. */
    @Override
    public void onRegistrationStarted() {
        hideAndToast(activity.getText(R.string.regstate_server_error));
    }

    @Override
    public void onVerificationRequested() {
        hideAndToast(activity.getText(R.string.regstate_server_error));
    }

    @Override
    public void onNumberEntered() {
        hideAndToast("Badly deactivated account error");
    }

    /** No answer, or the request was incomplete. */
    @Override
    public void onRegistrationFailed() {
        hideAndToast(activity.getText(R.string.registration_problem_with_internet_connection));
    }
}
