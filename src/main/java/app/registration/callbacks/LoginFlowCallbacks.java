/*
 * Turns the results of the id-and-password login flow, which RegistrationHandler reports through
 * the RegistrationFlowView interface, into UI reactions on LoginFragment. Every callback except
 * onStart wraps its work in a Runnable and hands it, with a tag string, to
 * fragment.presenter.execute instead of touching views directly. Each runnable first calls one of
 * LoginFragment's static handlers, all of which call dismissProgress on the dialog that
 * LoginClickListener opened. Some runnables then add a toast, field errors or the completion of
 * the login.
 */
package app.registration.callbacks;

import android.widget.Toast;

import com.callmama.rcs.R;

import app.registration.signup.RegistrationFlowView;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

public class LoginFlowCallbacks implements RegistrationFlowView {

    private final LoginFragment fragment;

    public LoginFlowCallbacks(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRegistrationStarted() {
        // Only closes the dialog; no message is shown for this callback.
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleUnknownError(fragment);
            }
        }, "onUnknownError");
    }

    @Override
    public void onVerificationRequested() {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleServerInternalError(fragment);
            }
        }, "seServerInternalError");
    }

    @Override
    public void onSmsFailure(String message) {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleUsedEmail(fragment);
            }
        }, "onUsedEmail");
    }

    @Override
    public void onNumberEntered() {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleBadlyDeactivatedAccount(fragment);
            }
        }, "onBadlyDeactivatedAccount");
    }

    @Override
    public void onCodeVerified() {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleEnd(fragment);
            }
        }, "onEnd");
    }

    @Override
    public void onVerificationFailed() {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleTooManyDevices(fragment);
                // The too-many-devices message takes the application name as its format argument,
                // read from the org.webrtc resource table.
                Toast.makeText(fragment.activity, fragment.getString(R.string.registration_too_many_devices, fragment.getString(org.webrtc.R.string.app_name)), Toast.LENGTH_LONG).show();
            }
        }, "onTooManyDevices");
    }

    @Override
    public void onParametersReceived(RegistrationParameters params, RegistrationNumber number) {
        // The received parameters and number are not used; the callback only closes the dialog.
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleWaitingForActivation(fragment);
            }
        }, "onWaitingForActivation");
    }

    @Override
    public void onTimeout() {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                // Marks both fields with the wrong-credentials error and moves focus back to the
                // login field so the user can retype.
                LoginFragment.handleWrongUserPass(fragment);
                fragment.emailField.setError(fragment.getString(R.string.registration_wrong_user_pass));
                fragment.passwordField.setError(fragment.getString(R.string.registration_wrong_user_pass));
                fragment.emailField.requestFocus();
            }
        }, "onWrongUserPass");
    }

    /**
     * No reaction, so any open progress dialog stays up until a later callback closes it.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onNumberMismatch(String message) {
        // The message argument is ignored, as it is in onSmsFailure and onError.
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleUsedVippieId(fragment);
            }
        }, "onUsedVippieId");
    }

    @Override
    public void onRegistrationFailed() {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleConnectionError(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
            }
        }, "onConnectionError");
    }

    @Override
    public void onAccountCreated(final String email, final String password, final String token, final RegistrationNumber number) {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleAccount(fragment);
                // This is the only callback here that finishes the login. It passes the
                // credentials and the server token to onRegistrationComplete.
                fragment.onRegistrationComplete(email, password, token, number);
            }
        }, "onAccount");
    }

    @Override
    public void onError(String message) {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleWrongEmail(fragment);
            }
        }, "onWrongEmail");
    }

    @Override
    public void onRetry() {
        fragment.presenter.execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.handleNotActivated(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_not_activated), Toast.LENGTH_LONG).show();
            }
        }, "onNotActivated");
    }

}
