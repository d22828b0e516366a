/*
 * Backs the id registration form: username, password, password confirmation and email.
 * onCreateView binds the rows and fields, attaches focus, editor and click listeners that receive
 * this fragment, builds the RegistrationHandler through initPresenter and then shows only the
 * login and password rows (mode 3). buildParameters reads the four fields and, on request, checks
 * them in order, stopping at the first failure with a toast. The host activity must implement
 * RegistrationStateListener, which onAttach enforces. VisibilityState changes views only while its
 * active flag is set, and onPause and onResume clear and set that flag.
 */
package unique.packagename.registration.id;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.callmama.rcs.R;

import app.registration.country.BaseRegistrationFragment;
import app.registration.callbacks.ConfirmPasswordFocusListener;
import app.registration.callbacks.EditorActionListener;
import app.registration.callbacks.RegistrationEmailFocusListener;
import app.registration.callbacks.NumberFocusListener;
import app.registration.callbacks.NumberLoginClickListener;
import app.registration.callbacks.RegistrationPasswordFocusListener;
import app.registration.callbacks.RegistrationCallbacks;
import app.registration.listener.RegistrationStateListener;
import app.registration.signup.RegistrationHandler;
import app.callutil.HostContext;

import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.widget.DefocusableEditText;

@Deprecated
public class RegistrationFragment extends BaseRegistrationFragment {

    public TextView activationLabel;
    public DefocusableEditText usernameField;
    public DefocusableEditText passwordField;
    public DefocusableEditText confirmPasswordField;
    public DefocusableEditText emailField;
    public DefocusableEditText [] inputFields = { usernameField, passwordField, confirmPasswordField, emailField };
    public TableRow countryRow;
    public TableRow userLoginRow;
    public TableRow passwordRow;
    public TableRow confirmPasswordRow;
    public TableRow emailRow;
    public LinearLayout nextButton;
    public RegistrationStateListener listener;

    public RegistrationHandler registrationHandler;

    /**
     * Its mode starts at 3, but no view is touched until setMode runs while active is true.
     */
    public VisibilityState state = new VisibilityState();

    /**
     * Passes the app name as both format arguments, so the message resource can place it at up to
     * two placeholders.
     */
    public String formatMessage(int messageId) {
        String appName = getString(org.webrtc.R.string.app_name);
        String message = getString(messageId, appName, appName);
        return message;
    }

    /**
     * Example: a valid username with password "abc" fails validatePassword, which shows one toast.
     * The confirmation and email checks are then skipped, valid ends false and validated ends
     * true. With performValidation false, valid and validated are left as the
     * RegistrationParameters constructor set them.
     */
    static public RegistrationParameters buildParameters(RegistrationFragment alert, boolean performValidation) {

        String username = alert.usernameField.getText().toString();
        String password = alert.passwordField.getText().toString();
        String confirmedPassword = alert.confirmPasswordField.getText().toString();
        String email = alert.emailField.getText().toString();

        RegistrationParameters result = new RegistrationParameters(username, password, confirmedPassword, email);
        if (performValidation) {
            int usernameValidationResult = MyFirebaseMessagingService.PushHelpers.validateUsername(result.username);
            // The validator returns a string resource id. The "username correct" id means success;
            // any other id is the error message, shown after formatting with the app name.
            boolean usernameOk = usernameValidationResult == R.string.set_username_msg_username_correct;
            if (!usernameOk) {
                alert.showToast(alert.formatMessage(usernameValidationResult));
            }

            // The && short-circuits, so validatePassword does not run, and shows no toast, when
            // the username already failed. Each run shows at most one toast.
            boolean passwordOk = usernameOk && alert.validatePassword(result.password, true);
            boolean confirmPassOk = false;

            if (passwordOk && usernameOk) {
                // equals is an exact, case-sensitive match.
                confirmPassOk = result.password.equals(result.passwordConfirmation);
                if (!confirmPassOk) {
                    alert.showToast(alert.getString(R.string.registration_password_not_match));
                }
            }
            boolean emailOk = false;
            if (passwordOk && usernameOk && confirmPassOk) {
                emailOk = MyFirebaseMessagingService.PushHelpers.isValidEmail(result.email);
                if (!emailOk) {
                    alert.showToast(alert.getString(R.string.registration_invalid_email));
                }
            }
            // emailOk is set only after every earlier check passed, so valid is true only when all
            // four passed.
            result.valid = emailOk;
            result.validated = true;
        }
        return result;
    }

    static public void refresh(RegistrationFragment fragment) {
        fragment.hideKeyboard();
    }

    /**
     * All of these accessors return the same activity or presenter field, so they can be used in
     * place of each other.
     */
    static public Activity activityOf(RegistrationFragment fragment) {
        return fragment.activity;
    }

    static public HostContext hostContextOf(RegistrationFragment fragment) {
        return fragment.presenter;
    }

    static public Activity hostActivityOf(RegistrationFragment fragment) {
        return fragment.activity;
    }

    static public HostContext contextOf(RegistrationFragment fragment) {
        return fragment.presenter;
    }

    static public Activity parentActivityOf(RegistrationFragment fragment) {
        return fragment.activity;
    }

    static public HostContext hostOf(RegistrationFragment fragment) {
        return fragment.presenter;
    }

    static public Activity ownerActivityOf(RegistrationFragment fragment) {
        return fragment.activity;
    }

    static public HostContext ownerContextOf(RegistrationFragment fragment) {
        return fragment.presenter;
    }

    static public Activity attachedActivityOf(RegistrationFragment fragment) {
        return fragment.activity;
    }

    static public HostContext attachedContextOf(RegistrationFragment fragment) {
        return fragment.presenter;
    }

    static public HostContext currentContextOf(RegistrationFragment fragment) {
        return fragment.presenter;
    }

    static public HostContext parentContextOf(RegistrationFragment fragment) {
        return fragment.presenter;
    }

    static public Activity currentActivityOf(RegistrationFragment fragment) {
        return fragment.activity;
    }

    static public HostContext boundContextOf(RegistrationFragment fragment) {
        return fragment.presenter;
    }

    /**
     * Used by showMessageAndSubmit as the toast text after a successful login.
     */
    @Override public String getActivatedMessage() {
        return getString(R.string.registration_logged_in);
    }

    @Override public String getTitle(Context context) {
        return null;
    }

    /**
     * Country selection is ignored on this form.
     */
    @Override public void onCountrySelected(int position, String isoCode) {
    }

    /**
     * The toast is shown before saveUserData runs, and it uses the fragment's activity as the
     * toast context.
     */
    static public void showMessageAndSubmit(RegistrationFragment alert, String username, String password, String email, RegistrationNumber phoneNumber) {
        String activatedMessage = alert.getActivatedMessage();
        Toast toast = Toast.makeText(alert.activity, activatedMessage, Toast.LENGTH_LONG);
        toast.show();
        alert.saveUserData(username, password, email, phoneNumber);
    }

    /**
     * Fails when isAtLeastSixChars rejects the password. Passing false for shouldDisplayMsg checks
     * it without a toast.
     */
    public final boolean validatePassword(String password, boolean shouldDisplayMsg) {
        if (!MyFirebaseMessagingService.PushHelpers.isAtLeastSixChars(password)) {
            if (shouldDisplayMsg) {
                showToast(getString(R.string.registration_password_bad));
            }
            return false;
        }
        return true;
    }

    /**
     * Called from onCreateView, so a new handler and callbacks object replace the old ones each
     * time the view is created.
     */
    public final void initPresenter() {
        RegistrationCallbacks callbacks = new RegistrationCallbacks(this);
        registrationHandler = new RegistrationHandler(activity, callbacks);
    }

    public class VisibilityState {
        public boolean active = false;
        public int mode = 3;

        /**
         * While inactive the call is ignored completely, and mode stays as it was. Values other
         * than 1 and 3 update mode but change no view.
         */
        public void setMode(int newMode) {
            if (active) {
                mode = newMode;
                switch (newMode) {
                    // full registration form
                    case 1: {
                        countryRow.setVisibility(View.VISIBLE);
                        userLoginRow.setVisibility(View.VISIBLE);
                        passwordRow.setVisibility(View.VISIBLE);
                        confirmPasswordRow.setVisibility(View.VISIBLE);
                        emailRow.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        termsContainer.setVisibility(View.GONE);
                        activationLabel.setVisibility(View.GONE);
                        break;
                    }
                    // login and password rows only
                    case 3: {
                        countryRow.setVisibility(View.GONE);
                        userLoginRow.setVisibility(View.VISIBLE);
                        passwordRow.setVisibility(View.VISIBLE);
                        confirmPasswordRow.setVisibility(View.GONE);
                        emailRow.setVisibility(View.GONE);
                        nextButton.setVisibility(View.GONE);
                        termsContainer.setVisibility(View.GONE);
                        activationLabel.setVisibility(View.GONE);
                        break;
                    }
                }
            }
        }
    }

    @Override public int getLayoutId() {
        return R.layout.registration_activity_id_register;
    }

    /**
     * A host that is not a RegistrationStateListener fails here with a ClassCastException naming
     * the activity, rather than later when listener is used.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (RegistrationStateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IOnRegistrationBtnListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the view, and every lookup below searches this returned view.
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // The view with id registration_email becomes the activation label. Its text is the
        // activation-by-email message with the app name filled in.
        activationLabel = (TextView) result.findViewById(R.id.registration_email);

        usernameField = (DefocusableEditText) result.findViewById(R.id.registration_user_login);
        passwordField = (DefocusableEditText) result.findViewById(R.id.registration_vippie_pass_value);
        confirmPasswordField = (DefocusableEditText) result.findViewById(R.id.registration_vippie_pass_value_conf);
        emailField = (DefocusableEditText) result.findViewById(R.id.registration_vippie_email_value);

        nextButton = (LinearLayout) result.findViewById(R.id.registration_vippie_next);
        nextButton.setOnClickListener(new NumberLoginClickListener(this));

        activationLabel.setText(String.format(activity.getString(R.string.registration_activation_by_email),
                activity.getString(org.webrtc.R.string.app_name)));
        emailField.setOnEditorActionListener(new EditorActionListener(this));

        countryRow = (TableRow) result.findViewById(R.id.registration_country_spiner_row);
        userLoginRow = (TableRow) result.findViewById(R.id.registration_user_login_row);
        passwordRow = (TableRow) result.findViewById(R.id.registration_vippie_pass_value_row);
        confirmPasswordRow = (TableRow) result.findViewById(R.id.registration_vippie_pass_value_conf_row);
        emailRow = (TableRow) result.findViewById(R.id.registration_vippie_email_value_row);

        usernameField.setOnFocusChangeListener(new NumberFocusListener(this));
        passwordField.setOnFocusChangeListener(new RegistrationPasswordFocusListener(this));
        confirmPasswordField.setOnFocusChangeListener(new ConfirmPasswordFocusListener(this));
        emailField.setOnFocusChangeListener(new RegistrationEmailFocusListener(this));

        // Runs after the views and listeners are bound, before the visibility setup.
        initPresenter();

        // active has to be set first, otherwise setMode(3) would be ignored and the rows would
        // keep their layout visibility.
        state.active = true;
        state.setMode(3);

        return result;
    }

    /**
     * From here until onResume, setMode calls are ignored, so no rows change while the fragment is
     * paused.
     */
    @Override public void onPause() {
        state.active = false;
        super.onPause();
    }

    @Override public void onResume() {
        state.active = true;
        super.onResume();
    }

    public final void showToast(String message) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Closes the whole host activity, not just this fragment.
     */
    public void finishActivity() {
        activity.finish();
    }
}
