/*
 * Callback for one registration state result, keyed by the queried udid.
 */
package app.registration.signup;

public interface RegistrationStateListener {

	public void onStateReceived(String udid, RegistrationStateChecker.RegistrationState state);
}
