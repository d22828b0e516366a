/*
 * Logs in with an account name and password on a worker thread and reports the outcome to the
 * handler's listener. run posts both values to the handler's authorize path. An empty reply or a
 * thrown request is replaced by the default response. The body's length then picks the branch:
 * more than three characters is read as a JSON object holding the login and password for a profile
 * load, and three or fewer as a numeric code mapped to one listener call. Every path starts with
 * onStart and ends with onCodeVerified, and all of these run on this worker thread, not the UI
 * thread.
 */
package app.registration.signup;

import android.content.Context;

import app.profile.ProfileRepository;
import app.core.net.HttpClient;
import lib.voip.log.AppLog;
import util.StringUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * Each instance performs one login attempt; a Thread can be started only once, so each attempt
 * needs a new instance.
 */
public class LogInByIdThread extends Thread {
    /**
     * Supplies the listener, the authorize path and the LoginCallback instances; handler.listener
     * is read again at each call rather than cached.
     */
    public final RegistrationHandler handler;
    public final String accountName;
    public final String password;
    /**
     * Used only to load the profile after the server returns a login and password.
     */
    public final Context context;
    /**
     * Carried unchanged into LoginCallback, which passes it on to onAccountCreated.
     */
    public final RegistrationNumber number;

    public LogInByIdThread(RegistrationHandler handler, String accountName, String password, Context context, RegistrationNumber number) {
        this.handler = handler;
        this.accountName = accountName;
        this.password = password;
        this.context = context;
        this.number = number;
    }

    @Override
    public void run() {
        ArrayList<BasicNameValuePair> pairs = new ArrayList<>(2);
        pairs.add(new BasicNameValuePair("un", accountName));
        pairs.add(new BasicNameValuePair("up", password));

        AppLog.LOG.debug("SignUpByNumberHandler: id login");
        handler.listener.onStart();

        HttpClient client = new HttpClient();
        String authorizationResponse;
        try {
            // Only the response body is kept; nothing else from the response is examined here.
            authorizationResponse = client.getResponseForServer(pairs, null,
                    VippieApplication.getDataManager().getUrl(handler.authorizePath), null).body;

            if (StringUtils.isEmpty(authorizationResponse)) {
                authorizationResponse = RegistrationHandler.getDefaultResponse(handler);
            }
        } catch (Exception e) {
            AppLog.LOG.error("Error sending login by id request ", e);
            // A thrown request ends the same way as an empty reply, so the branch below sees the
            // same text in both cases.
            authorizationResponse = RegistrationHandler.getDefaultResponse(handler);
        }

        // Longer responses carry the account credentials as JSON, shorter ones a response code
        if (authorizationResponse.length() > 3) {
            try {
                // Example: {"l":"user1","p":"pw1"} has both fields and starts a profile load,
                // while a longer body that is not a JSON object throws here and ends in
                // onRegistrationFailed.
                JSONObject object = new JSONObject(authorizationResponse);
                // getString throws JSONException when "l" or "p" is missing. That case is reported
                // as a failed registration, and onCodeVerified still follows.
                String login = object.getString("l");
                String loginPassword = object.getString("p");
                // Both strings must be non-empty; a reply with either one empty gives onTimeout
                // instead of a profile load.
                if (!"".equals(login) && !"".equals(loginPassword)) {
                    // Success is reported later through LoginCallback.onSuccess. onCodeVerified below
                    // runs once this call returns, without waiting for that callback.
                    ProfileRepository.loadProfile(context, login, loginPassword,
                            handler.new LoginCallback(login, loginPassword, number), true);
                } else {
                    handler.listener.onTimeout();
                }
            } catch (JSONException e) {
                AppLog.LOG.warn("Registration Activity login id: error or not a JsonObject " + authorizationResponse, e);
                handler.listener.onRegistrationFailed();
            }
            handler.listener.onCodeVerified();
        } else {
            // The default response reaches this branch because it is exactly three characters
            // long.
            int code = 0;
            try {
                // A non-numeric short body leaves code at 0 and ends in onRegistrationStarted.
                code = Integer.parseInt(authorizationResponse);
                AppLog.LOG.debug("RegistrationActivityId: register response code " + authorizationResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Example: "445" gives onRetry, while "99", "-5" or any other number not listed falls
            // to onRegistrationStarted.
            switch (code) {
                case 1:
                    handler.listener.onRegistrationFailed();
                    break;
                case 400:
                case 406:
                    handler.listener.onTimeout();
                    break;
                case 445:
                    handler.listener.onRetry();
                    break;
                case 451:
                    handler.listener.onVerificationFailed();
                    break;
                default:
                    handler.listener.onRegistrationStarted();
                    break;
            }
            // Called once after whichever case ran, like the single call that ends the JSON
            // branch.
            handler.listener.onCodeVerified();
        }
    }
}
