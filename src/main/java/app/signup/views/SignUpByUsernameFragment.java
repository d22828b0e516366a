/*
 * Shows the sign-up form (email, username, password, confirmation, country) and starts
 * SignUpByIdThread when continue passes validation. collectParameters is the shared reader. The
 * four focus listeners call it without validation to set inline errors as each field loses focus.
 * Continue calls it with validation, which stops at the first failing check and shows that check's
 * message as a toast. A text watcher keeps the username lower case, and other views open the
 * privacy page, switch to the number sign-up, or hand the typed fields to
 * showRegistrationFragment.
 */
package app.signup.views;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import app.registration.country.CountrySpinnerAdapter;
import app.registration.signup.RegistrationHandler;
import app.registration.signup.SignUpByIdThread;

import unique.packagename.dialer.SimpleWebView;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.service.cloud.MyFirebaseMessagingService;

public class SignUpByUsernameFragment extends Fragment {

    /**
     * Public so that collectParameters and the focus listeners can read them and set errors; all
     * are null until onViewCreated, so neither may run before it.
     */
    public EditText emailField;
    public EditText usernameField;
    public EditText passwordField;
    public EditText confirmPasswordField;
    public CountrySpinnerAdapter countryAdapter;
    public Spinner countrySpinner;

    /**
     * Reads all four fields as typed, untrimmed. With validate false it returns at once and leaves
     * valid and validated untouched. With validate true, the checks run in order: username,
     * password length, match, email. Each runs only when every earlier one passed, so at most one
     * toast appears. Example: a bad username with a short password shows only the username message
     * and leaves valid false.
     */
    public static RegistrationParameters collectParameters(SignUpByUsernameFragment fragment, boolean validate) {
        String username = fragment.usernameField.getText().toString();
        String password = fragment.passwordField.getText().toString();
        String passwordConfirmation = fragment.confirmPasswordField.getText().toString();
        String email = fragment.emailField.getText().toString();

        RegistrationParameters parameters = new RegistrationParameters(username, password, passwordConfirmation, email);
        if (!validate) {
            return parameters;
        }

        boolean accountDataValid = true;
        // validateUsername answers with a string resource id; only the "correct" id passes, and
        // any other id is formatted and shown as the toast.
        int validationCode = MyFirebaseMessagingService.PushHelpers.validateUsername(parameters.username);
        if (validationCode != R.string.set_username_msg_username_correct) {
            accountDataValid = false;
            fragment.showToast(fragment.formatMessage(validationCode));
        }

        if (accountDataValid) {
            // showError true makes isPasswordValid show its own toast, so none is shown here.
            accountDataValid = fragment.isPasswordValid(parameters.password, true);
        }
        if (accountDataValid) {
            // Exact, case-sensitive comparison of password and confirmation.
            accountDataValid = parameters.password.equals(parameters.passwordConfirmation);
            if (!accountDataValid) {
                fragment.showToast(fragment.getString(R.string.registration_password_not_match));
            }
        }
        if (accountDataValid) {
            accountDataValid = MyFirebaseMessagingService.PushHelpers.isValidEmail(parameters.email);
            if (!accountDataValid) {
                fragment.showToast(fragment.getString(R.string.registration_invalid_email));
            }
        }
        // Both flags are set only on the validating path; continue reads valid to decide whether
        // to register.
        parameters.valid = accountDataValid;
        parameters.validated = true;

        return parameters;
    }

    /**
     * Same position-to-number mapping as the login fragment: ISO first, then dial code, both taken
     * at the selected position.
     */
    public static RegistrationNumber collectRegistrationNumber(SignUpByUsernameFragment fragment) {
        String countryCode = fragment.countryAdapter.getDialCode(fragment.countrySpinner.getSelectedItemPosition());
        String countryName = fragment.countryAdapter.getIsoAt(fragment.countrySpinner.getSelectedItemPosition());

        return new RegistrationNumber(countryName, countryCode);
    }

    /**
     * The app name fills up to two format placeholders in the validation message; its id comes
     * from org.webrtc.R, not the app's own R.
     */
    public String formatMessage(int validationCode) {
        String appName = getString(org.webrtc.R.string.app_name);
        return getString(validationCode, appName, appName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sign_up_by_username_fragment, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emailField = view.findViewById(R.id.email);

        usernameField = view.findViewById(R.id.username);

        // Forces the username to lower case and keeps the cursor position
        usernameField.addTextChangedListener(new TextWatcher() {
            // pos keeps the user's cursor, and modified flags the nested pass caused by setText
            // below.
            int pos;
            boolean modified = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (!modified) {
                    pos = usernameField.getSelectionStart();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on the nested pass that setText triggers, putting the cursor back where the
                // user left it.
                if (modified) {
                    usernameField.setSelection(pos);
                    modified = false;
                }

                char[] chars = s.toString().toCharArray();
                for (char character : chars) {
                    String newCharacter = String.valueOf(character);
                    // The upper- and lower-case tests follow the default locale; digits and
                    // caseless characters never trigger the rewrite.
                    if(newCharacter.equals(newCharacter.toUpperCase()) && Character.isLetter(character)
                            && !newCharacter.equals(newCharacter.toLowerCase())) {
                        modified = true;

                        usernameField.setText(s.toString().toLowerCase());
                        break;
                    }
                }
            }
        });

        passwordField = view.findViewById(R.id.password);
        confirmPasswordField = view.findViewById(R.id.confirm_password);

        // Each listener checks its own field on focus loss by reading through
        // collectParameters(this, false).
        usernameField.setOnFocusChangeListener(new UsernameFocusListener(this));
        passwordField.setOnFocusChangeListener(new PasswordFocusListener(this));
        confirmPasswordField.setOnFocusChangeListener(new ConfirmPasswordFocusListener(this));
        emailField.setOnFocusChangeListener(new EmailFocusListener(this));

        // Reads and validates on every tap; when parameters.valid is false nothing is sent, and
        // the toast from collectParameters is the only feedback.
        view.findViewById(R.id.button_continue).setOnClickListener(v -> {
            RegistrationParameters parameters = collectParameters(this, true);
            RegistrationNumber number = collectRegistrationNumber(this);

            if (parameters.valid) {
                if (getActivity() instanceof SignUpActivity) {
                    RegistrationHandler registrationHandler = ((SignUpActivity) getActivity()).callbackHandler;
                    // The result reaches the listener of the activity's callbackHandler from the
                    // new thread.
                    new SignUpByIdThread(registrationHandler, parameters, number)
                            .start();
                }
            }

        });
        // Terms and privacy build identical intents and open the same page.
        view.findViewById(R.id.sign_up_terms).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SimpleWebView.class);
            SimpleWebView.putScopeOfRegisteredUser(intent, false);
            intent.putExtra("extra_uri", "https://app.example/en/page/privacy-policy");
            intent.putExtra("extra_zooming", true);
            startActivity(intent);
        });

        view.findViewById(R.id.sign_up_privacy).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SimpleWebView.class);
            SimpleWebView.putScopeOfRegisteredUser(intent, false);
            intent.putExtra("extra_uri", "https://app.example/en/page/privacy-policy");
            intent.putExtra("extra_zooming", true);
            startActivity(intent);
        });

        TextView byPhoneView = view.findViewById(R.id.sign_up_by_phone_number);

        // A GONE view receives no taps, so the click handler below only acts when the permission
        // was granted at view creation.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
             byPhoneView.setVisibility(View.GONE);
        }

        byPhoneView.setOnClickListener(v -> {
            if (getActivity() instanceof SignUpActivity) {
                ((SignUpActivity) getActivity()).replaceFragment(new SignUpByNumberFragment(), false);
            }
        });

        // Passes the current, unvalidated fields and the selected country on, so what was typed
        // carries over.
        view.findViewById(R.id.login_by_email).setOnClickListener(v -> {
            if (getActivity() instanceof SignUpActivity) {
                RegistrationParameters parameters = collectParameters(this, false);
                RegistrationNumber number = collectRegistrationNumber(this);
                ((SignUpActivity) getActivity()).showRegistrationFragment(parameters, number);
            }
        });

        countrySpinner = view.findViewById(R.id.country_spinner);

        countryAdapter = new CountrySpinnerAdapter(getActivity());
        countrySpinner.setAdapter(countryAdapter);

        // Unlike the login fragment, the spinner here always starts at the SIM's country.
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getSimCountryIso();

        int countryIndex = countryAdapter.indexOfCountry(countryCodeValue);
        countrySpinner.setSelection(countryIndex, false);
    }


    /**
     * LENGTH_LONG toast shown with the hosting activity as its context.
     */
    public final void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }


    /**
     * The only password rule is isAtLeastSixChars; showError picks a toast for continue and
     * silence for the focus listener, which sets an inline error instead.
     */
    public final boolean isPasswordValid(String password, boolean showError) {
        if (MyFirebaseMessagingService.PushHelpers.isAtLeastSixChars(password)) {
            return true;
        }

        if (showError) {
            showToast(getString(R.string.registration_password_bad));
        }
        return false;
    }
}
