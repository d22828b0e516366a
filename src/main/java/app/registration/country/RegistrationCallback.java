/*
 * Events a registration flow reports: start, verification request, number entry, failure.
 */
package app.registration.country;

public interface RegistrationCallback {
	public void onRegistrationStarted();

	public void onVerificationRequested();

    public void onNumberEntered();

	public void onRegistrationFailed();
}
