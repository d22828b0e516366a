/*
 * Receives a new registration state number; NumberFocusListener reports state 2 through it.
 */
package app.registration.listener;

public interface RegistrationStateListener {

    void onStateChanged(int newState);

}
