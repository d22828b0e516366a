package app.registration.signup;

import android.content.Context;

import app.profile.ContactInfo;
import app.profile.ProfileRepository;

import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * Holds the server paths and the view that both request threads report to. The context argument is
 * not kept.
 */
public class RegistrationHandler {

    public String registerPath = "/register.ashx";
    public String authorizePath = "/authorize.ashx";
    public RegistrationFlowView listener;

    public RegistrationHandler(Context context, RegistrationFlowView activity) {
        listener = activity;
    }

    // Used when the server gives no answer; it is read as response code 1
    public static String getDefaultResponse(RegistrationHandler registrationHandler) {
        // Three characters keep this answer in the response-code branch of LogInByIdThread, which
        // treats longer bodies as JSON.
        return new String("001");
    }

    /**
     * Declared as an inner class so it reports through the enclosing handler's current listener.
     */
    public class LoginCallback implements ProfileRepository.ProfileCallback {
        public final String username;
        public final String password;
        public RegistrationNumber number;

        public LoginCallback(String username, String password, RegistrationNumber number) {
            this.username = username;
            this.password = password;
            this.number = number;
        }

        @Override
        public void onSuccess(ContactInfo contactInfo) {
            // The profile's name becomes the display name; an empty one falls back to the number
            // or the login.
            String first = contactInfo.getFirstName();
            String last = contactInfo.getLastName();
            String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
            listener.onAccountCreated(username, password, name, number);
        }

        @Override
        public void onFailure() {
            // Login already succeeded; an empty name lets the number or the login stand in.
            listener.onAccountCreated(username, password, "", number);
        }
    }
}
