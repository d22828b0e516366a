/*
 * Login screen that accepts either an e-mail address with a password or a phone number that logs
 * in through an SMS code. onCreateView binds the views and attaches this package's listener
 * classes. It also creates the two flow handlers: RegistrationHandler reports id logins to
 * LoginFlowCallbacks, and SignUpByNumberHandler reports number logins to SignUpViewCallbacks.
 * Those listeners and callbacks read and write the public fields directly, while
 * ViewStateController switches the layout between e-mail mode and phone mode. onResume also sends
 * an activation code from a launching link.
 */
package app.registration.callbacks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.callmama.rcs.R;

import app.account.AccountAuthenticator;
import app.registration.country.BaseRegistrationFragment;
import app.registration.country.ClosedCountrySpinnerAdapter;
import app.registration.signup.RegistrationHandler;
import app.registration.signup.SignUpByNumberHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.widget.DefocusableEditText;

/**
 * Login fragment that allows logging in with or without a number.
 */
@Deprecated
public class LoginFragment extends BaseRegistrationFragment {



    /* Outgoing data variables from controls*/
    public DefocusableEditText emailField;
    /**
     * Password input; it is hidden together with its row while the controller is in phone state 3.
     */
    public DefocusableEditText passwordField;
    /**
     * Acts as the login button. The editor action listeners call performClick on it, so keyboard
     * actions run LoginClickListener.
     */
    public LinearLayout loginButton;

    public TextView passwordLostView;
    /**
     * LoginClickListener sets this for phone-number logins before ResendCodeThread starts;
     * SignUpViewCallbacks.onCodeRequested later passes it to the registration screen.
     */
    public RegistrationNumber registrationNumber = null;

    /**
     * Handles e-mail and password logins started through LogInByIdThread.
     */
    public RegistrationHandler registrationPresenter;
    /**
     * Handles phone-number logins started through ResendCodeThread; onCreateView initialises it
     * with the current country ISO.
     */
    public SignUpByNumberHandler registrationManager;
    public ViewStateController viewState = new ViewStateController();

    /* Views bound for use in program */
    public TableRow passwordRow;
    /**
     * Shows the selected dial code as "+" followed by the digits; it is visible only in state 3.
     */
    public TextView countryCodeView;

    public ImageView mailIcon;
    public ImageView passwordIcon;

    @Override
    public int getLayoutId() {
        return R.layout.registration_activity_id_login;
    }

    @Override
    public String getTitle(Context context) {
        // This screen has no title.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // termsContainer, countrySpinner, spinnerFrame, selectedIndex, countryIso and activity,
        // used below, are inherited from BaseRegistrationFragment.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        emailField = v.findViewById(R.id.registration_user_login);
        passwordField = v.findViewById(R.id.registration_vippie_pass_value);
        loginButton = v.findViewById(R.id.registration_vippie_pass_button);

        loginButton.setOnClickListener(new LoginClickListener(this));

        emailField.setOnFocusChangeListener(new EmailFocusListener(this));

        emailField.setOnClickListener(new EmailClickListener(this));
        passwordField.setOnClickListener(new PasswordClickListener(this));

        emailField.setOnEditorActionListener(new EmailEditorActionListener(this));

        EmailTextWatcher loginTextListener = new EmailTextWatcher(this);

        emailField.addTextChangedListener(loginTextListener);
        // One watcher instance serves both fields, so it reacts to edits in either of them.
        passwordField.addTextChangedListener(loginTextListener);

        passwordField.setOnFocusChangeListener(new PasswordFocusListener(this));

        passwordLostView = v.findViewById(R.id.registration_login_password_lost);
        passwordLostView.setOnClickListener(new PasswordLostClickListener(this));

        //Hide terms for login by id
        termsContainer.setVisibility(View.GONE);

        passwordField.setOnEditorActionListener(new PasswordEditorActionListener(this));

        passwordRow = v.findViewById(R.id.login_password);

        countryCodeView = v.findViewById(R.id.registration_country_code_value);

        mailIcon = v.findViewById(R.id.login_mail_icon);
        passwordIcon = v.findViewById(R.id.login_password_icon);

        //Open provisioning fragment
        v.findViewById(R.id.button_provisioning).setOnClickListener(new LoginOpenClickListener(this));

        //Initialize presenter
        registrationPresenter = new RegistrationHandler(activity, new LoginFlowCallbacks(this));

        //Initialize sign up manager
        registrationManager = new SignUpByNumberHandler(activity, new SignUpViewCallbacks(this));
        registrationManager.init(countryIso);

        //Enable view state controller
        viewState.enabled = true;
        // setState does nothing while enabled is false, so the controller starts driving the views
        // only here, after the views it uses have been looked up. This call records state 0 and
        // shows the e-mail layout.
        viewState.setState(0);

        Intent intent = activity.getIntent();
        // Both extras may be absent. TextUtils.isEmpty treats the resulting null as empty, so the
        // fields are then left untouched.
        String id = intent.getStringExtra("user_id");
        String password = intent.getStringExtra("user_password");

        //Country position passed in by the caller
        if (intent.hasExtra("country_position")) {

            int countryPosition = intent.getIntExtra("country_position", 0);

            selectedIndex = countryPosition;
            countrySpinner.setSelection(countryPosition);

            // A caller that supplies a country position starts the screen in state 2 instead of 0.
            viewState.setState(2);
        } else {
            detectSimCountry();
        }

        if (!TextUtils.isEmpty(id)) {
            // The text watcher is already attached, so it sees the prefilled text as an ordinary
            // edit.
            emailField.setText(id);
        }

        if (!TextUtils.isEmpty(password)) {
            passwordField.setText(password);
        }

        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Reapplying the recorded state redraws the layout for it; in state 3 this also refills
        // the number field with the device number.
        if (!hidden) {
            // Shown again: the views follow the state kept while hidden.
            viewState.setState(viewState.state);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume while the device has no account, so a launching link with a code is
        // sent again each time, as long as the intent still carries the URI.
        if (!AccountAuthenticator.hasAccount(getActivity())) {

            Uri uri = activity.getIntent().getData();

            if (uri != null) {
                // getQueryParameter returns null when the link has no code parameter; the thread
                // is started either way.
                String activationCode = uri.getQueryParameter("code");
                new ActivationRequestThread(this, activationCode).start();
            }
        }
    }

    /**
     * Validate the email entered, if empty or if invalid
     * generate error on the view
     * @return true if valid
     */
    public final boolean validateEmail() {
        // The two checks below exclude each other. An empty field gets the cannot-leave-empty
        // error and a non-empty invalid one gets the incorrect-address error; a valid address sets
        // no error.
        boolean validEmail = MyFirebaseMessagingService.PushHelpers.isValidEmail(emailField.getText().toString());

        //Empty email
        if (!validEmail && TextUtils.isEmpty(emailField.getText().toString())) {
            emailField.setError(getString(R.string.registration_cant_leave));
        }

        //Invalid email
        if (!validEmail && !TextUtils.isEmpty(emailField.getText().toString())) {
            emailField.setError(getString(R.string.registration_email_incorect));
        }

        return validEmail;
    }

    /**
     * Validate the password
     * @return true if password is valid (not empty)
     */
    public final boolean validatePassword() {
        // Only emptiness is checked. Any non-empty text counts as valid and sets no error.
        boolean valid = true;

        //Password is empty
        if (TextUtils.isEmpty(passwordField.getText().toString())) {
            passwordField.setError(getString(R.string.registration_cant_leave));

            valid = false;
        }

        return valid;
    }

    public final boolean isNumericLogin() {
        String email = emailField.getText().toString();
        // Every character that is not a letter, digit, dot, asterisk or underscore is removed
        // before the digits-only test. For example, "+48 600-100-200" becomes "48600100200" and
        // counts as numeric, while "user1" and "1.5" do not. An entry that strips to nothing is
        // not numeric, because \d+ needs at least one digit.
        email = email.replaceAll("[^a-zA-Z0-9.*_]", "");

        return email.matches("\\d+");
    }

    /**
     * Simple view state controller for the fragment
     */
    public class ViewStateController {

        /**
         * Stays false until onCreateView has bound the views, so earlier calls neither change the
         * layout nor record a state.
         */
        public boolean enabled = false;

        /**
         * Last state applied while enabled; onHiddenChanged reapplies it and
         * EmailEditorActionListener checks it for 3.
         */
        public int state = 0;

        public void setState(int newState) {
            if (enabled) {
                state = newState;

                switch (newState) {
                    // States 0 and 2 produce the same e-mail layout: icons and password row shown,
                    // and dial code, country spinner, terms and lost-password link hidden.
                    case 0:
                        countryCodeView.setVisibility(View.GONE);

                        mailIcon.setVisibility(View.VISIBLE);
                        passwordIcon.setVisibility(View.VISIBLE);

                        spinnerFrame.setVisibility(View.GONE);

                        passwordRow.setVisibility(View.VISIBLE);

                        termsContainer.setVisibility(View.GONE);
                        passwordLostView.setVisibility(View.GONE);
                        break;
                    // State 1 is recorded but changes no view; values outside 0 to 3 behave the
                    // same way.
                    case 1:
                        break;
                    case 2:
                        countryCodeView.setVisibility(View.GONE);

                        mailIcon.setVisibility(View.VISIBLE);
                        passwordIcon.setVisibility(View.VISIBLE);

                        spinnerFrame.setVisibility(View.GONE);

                        passwordRow.setVisibility(View.VISIBLE);

                        termsContainer.setVisibility(View.GONE);
                        passwordLostView.setVisibility(View.GONE);
                        break;
                    case 3:
                        countryCodeView.setVisibility(View.VISIBLE);

                        mailIcon.setVisibility(View.GONE);
                        passwordIcon.setVisibility(View.GONE);

                        //Perform Auto populate
                        String phone = getDevicePhoneNumber();
                        // Overwrites whatever the user typed with the device number, and the text
                        // watcher sees this change.
                        emailField.setText(phone);

                        spinnerFrame.setVisibility(View.VISIBLE);

                        passwordRow.setVisibility(View.GONE);

                        termsContainer.setVisibility(View.GONE);
                        passwordLostView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    /* Handle for adapter */
    @Override
    public void setupAdapter() {
        //Create adapter for the countries
        countryAdapter = new ClosedCountrySpinnerAdapter(activity);

        //Attach the adapter to the spinner
        countrySpinner.setAdapter((ClosedCountrySpinnerAdapter) countryAdapter);
    }

    @Override
    public void onCountrySelected(int countryPosition, String dialCode) {
        // countryCodeView is null until onCreateView binds it, so a selection reported earlier is
        // ignored. Dial code "44" shows as "+44".
        if (countryCodeView != null) {
            countryCodeView.setText("+" + dialCode);
        }
    }

    @Override
    public String getExistingAccountMessage() {
        return getString(R.string.registration_logged_in);
    }

    /**
     * Each static handle and show method below only calls dismissProgress. The callback classes
     * pick one per result and add their own toasts or field errors.
     */
    public static void handleUnknownError(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleConnectionError(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleBadlyDeactivatedAccount(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleAccount(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleWrongUserPass(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleUsedVippieId(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleUsedEmail(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleWrongEmail(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleWaitingForActivation(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleNotActivated(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleEnd(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleTooManyDevices(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void showConnectionError(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void showBadlyDeactivatedError(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleSmsPending(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleAccountWithoutSms(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void showNoAccountDialog(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    public static void handleServerInternalError(LoginFragment fragment) {
        fragment.dismissProgress();
    }

    /**
     * Gives callback code the activity field through a static call, as SignUpViewCallbacks does
     * when building its intent.
     */
    public static Activity getActivityOf(LoginFragment fragment) {
        return fragment.activity;
    }
}
