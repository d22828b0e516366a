/*
 * A SignUpView that drops every callback except onLoginReady, which writes an empty info line to
 * the log. SignUpByNumberHandler's one-argument constructor installs it, so the handler can send
 * its requests, save states to preferences and schedule state checks with no screen attached. The
 * constructor ignores the handler it receives and no state is kept, so one instance can take any
 * number of calls from any thread.
 */
package app.registration.signup;

import lib.voip.log.AppLog;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class NoOpSignUpView implements SignUpView {

	public NoOpSignUpView(SignUpByNumberHandler signUpByNumberHandler) {
	}

	@Override
	public void onNumberInUse(RegistrationNumber registerNumber) {
	}

	@Override
	public void onNumberDuplicate(RegistrationNumber registerNumber) {
	}

	@Override
	public void onNumberPending(RegistrationNumber registerNumber) {
	}

	@Override
	public void onNumberBlocked() {
	}

	@Override
	public void onRetryLater() {
	}

	@Override
	public void onResetRequired() {
	}

	@Override
	public void onNumberRejectedFormat() {
	}

	@Override
	public void onCodeAlreadySent(RegistrationNumber registerNumber) {
	}

	@Override
	public void onCodeRequested(RegistrationNumber registerNumber) {
	}

	@Override
	public void onInvalidNumber() {
	}

	@Override
	public void onHideProgress() {
	}

	@Override
	public void onFeedbackSent(boolean result) {
	}

	@Override
	public void onCodeSentSms() {
	};

	@Override
	public void onPendingVerification() {
	}

	@Override
	public void onStateChecked(Boolean active,
			RegistrationNumber registrationNumber) {
	};

	@Override
	public void onLoginReady(String id, String password,
			RegistrationNumber registrationNumber) {
		AppLog.Logger.info("");
	};

	@Override
	public void onCredentialsReady(String login, String password,
			RegistrationNumber registerNumber) {
	}

	@Override
	public void onNumberEntered() {
	};

    @Override
    public void onRegistrationStarted() {
    }

    @Override
    public void onVerificationRequested() {
    }

    @Override
    public void onRegistrationFailed() {
    }
}
