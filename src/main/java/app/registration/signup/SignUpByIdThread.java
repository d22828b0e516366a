/*
 * Registers a new account from a username, password and email on a worker thread and turns the
 * server's numeric reply into one listener call. run posts the form to the handler's register
 * path. An empty or failed reply becomes the default response, and the body is then parsed as an
 * integer and dispatched in a switch. The parameters and number are handed back to the listener
 * for the codes that need them.
 */
package app.registration.signup;

import java.util.ArrayList;

import app.core.net.HttpClient;
import lib.voip.log.AppLog;
import util.StringUtils;

import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

/**
 * One registration attempt per instance; a Thread cannot be started twice.
 */
public class SignUpByIdThread extends Thread {

    public final RegistrationHandler handler;
    public final RegistrationParameters parameters;
    public final RegistrationNumber number;

    public SignUpByIdThread(RegistrationHandler handler, RegistrationParameters parameters, RegistrationNumber number) {
        this.handler = handler;
        this.parameters = parameters;
        this.number = number;
    }

    @Override
    public void run() {
        // Only the password is sent, not its confirmation, and "os" and "code" carry fixed values.
        ArrayList<BasicNameValuePair> pairs = new ArrayList<>(5);
        pairs.add(new BasicNameValuePair("os", "and"));
        pairs.add(new BasicNameValuePair("un", parameters.username));
        pairs.add(new BasicNameValuePair("up", parameters.password));
        pairs.add(new BasicNameValuePair("em", parameters.email));
        pairs.add(new BasicNameValuePair("code", "-3"));
        AppLog.LOG.debug("SignUpByNumberHandler: id registration");

        // onStart comes before the request, and every path below ends in exactly one onCodeVerified.
        handler.listener.onStart();

        HttpClient client = new HttpClient();
        String registrationResponse;
        try {
            registrationResponse = client.getResponseForServer(pairs, null,
                    VippieApplication.getDataManager().getUrl(handler.registerPath), null).body;

            // An empty body or any exception becomes the default response "001". That parses to 1,
            // so the listener gets onRegistrationFailed rather than onRegistrationStarted.
            if (StringUtils.isEmpty(registrationResponse)) {
                registrationResponse = RegistrationHandler.getDefaultResponse(handler);
            }
        } catch (Exception e) {
            AppLog.LOG.error("Error sending registration by id request ", e);
            registrationResponse = RegistrationHandler.getDefaultResponse(handler);
        }

        // parseInt accepts no surrounding whitespace or other text, so a body such as "201\n" or
        // an HTML page leaves code at 0 and ends in onRegistrationStarted.
        int code = 0;
        try {
            code = Integer.parseInt(registrationResponse);
            AppLog.LOG.debug("RegistrationActivityId: register response code " + registrationResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (code) {
            case 1:
                handler.listener.onRegistrationFailed();
                break;
            case 201:
                // 201 hands the submitted parameters and number back to the listener unchanged.
                handler.listener.onParametersReceived(parameters, number);
                break;
            case 408:
                // 408 passes the username to the listener; 409 and 410 pass the email instead.
                handler.listener.onNumberMismatch(parameters.username);
                break;
            case 409:
                handler.listener.onSmsFailure(parameters.email);
                break;
            case 410:
                handler.listener.onError(parameters.email);
                break;
            default:
                handler.listener.onRegistrationStarted();
                break;
        }
        handler.listener.onCodeVerified();
    }
}
