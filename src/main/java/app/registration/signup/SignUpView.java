/*
 * Callbacks through which SignUpByNumberHandler and its worker threads report registration
 * outcomes; several of them are invoked from those worker threads.
 */
package app.registration.signup;

import app.registration.country.RegistrationCallback;

import unique.packagename.registration.signup.data.RegistrationNumber;

public interface SignUpView extends RegistrationCallback {
	
	void onNumberInUse(RegistrationNumber registrationNumber);

	void onNumberDuplicate(RegistrationNumber registrationNumber);

	void onNumberPending(RegistrationNumber registrationNumber);

	void onNumberBlocked();

	void onRetryLater();

	void onResetRequired();

	void onNumberRejectedFormat();

	/**
	 * Code already sent, must enter it manually
	 */
	void onCodeAlreadySent(RegistrationNumber registrationNumber);
	
	/**
	 * Code will be requested this step
	 */
	void onCodeRequested(RegistrationNumber registrationNumber);

	void onInvalidNumber();

	void onHideProgress();

	void onFeedbackSent(boolean result);

	void onCodeSentSms();

	void onPendingVerification();

	/**
	 * active is TRUE for state code 0 and FALSE for codes 4 and 6.
	 */
	void onStateChecked(Boolean active, RegistrationNumber registrationNumber);

	void onLoginReady(String id, String password,
			RegistrationNumber registrationNumber);

	/**
	 * login is the step-two reply when it has seven or more characters, or the stored login after
	 * a "200" reply.
	 */
	void onCredentialsReady(String login, String password, RegistrationNumber registerNumber);
}
