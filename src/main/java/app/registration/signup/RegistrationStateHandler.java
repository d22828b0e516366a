/*
 * Receives the result of one state check and turns its code into a view call or another check.
 * scheduleRetry creates one per scheduled check, with the number and pending code current at that
 * moment; the view is looked up on the handler only when the result arrives.
 */
package app.registration.signup;

import lib.voip.log.AppLog;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class RegistrationStateHandler implements RegistrationStateListener {

    public final SignUpByNumberHandler handler;
    public final RegistrationNumber number;
    public final String pendingCode;

    public RegistrationStateHandler(SignUpByNumberHandler handler,
                                    RegistrationNumber number, String pendingCode) {
        this.handler = handler;
        this.number = number;
        this.pendingCode = pendingCode;

    }

    @Override
    public void onStateReceived(String udid, RegistrationStateChecker.RegistrationState status) {
        String message = new StringBuilder("Registration test: ").append(udid).append(" ")
                .append(status.toString()).toString();
        AppLog.Logger.warn(message);
        switch (status.code) {
            case 0:
                this.handler.view.onStateChecked(Boolean.TRUE, number);

                break;
            case 4:
            case 6:
                this.handler.view.onStateChecked(Boolean.FALSE, number);
                break;
            case 9:
            case 11:
            case 15:
                handler.view.onPendingVerification();
                break;
            // Every other code, including -1 from a failed request, schedules the next check; this
            // is the only branch that keeps polling.
            default:
                this.handler.scheduleRetry();
                break;
        }
    }
}
