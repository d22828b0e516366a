/*
 * Declares the callbacks of a registration flow, extending RegistrationCallback: received
 * parameters, SMS failure, number mismatch, the result of code verification, account creation, and
 * start, retry, timeout and error events.
 */
package app.registration.signup;

import app.registration.country.RegistrationCallback;

import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

public interface RegistrationFlowView extends RegistrationCallback {

	void onParametersReceived(RegistrationParameters parameters,
			RegistrationNumber registrationNumber);

	void onSmsFailure(String code);

	void onNumberMismatch(String phone);

	void onCodeVerified();

	void onVerificationFailed();

	void onAccountCreated(String id, String password, String code, RegistrationNumber registrationNumber);

	void onStart();

	void onRetry();

	void onTimeout();
	
	void onError(String errorCode);
}
