/*
 * Shows the login form for an existing account, prefilled from the parameters and number given to
 * newInstance. Continue starts LogInByIdThread with the lower-cased username, the password and the
 * selected country. Other views open the privacy page in SimpleWebView, open the forgot-password
 * page with ACTION_VIEW, or switch to a sign-up fragment through SignUpActivity. The country
 * spinner starts at the number's stored country, or at the SIM country when none is stored.
 */
package app.signup.views;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import app.registration.country.CountrySpinnerAdapter;
import app.registration.signup.LogInByIdThread;
import app.registration.signup.RegistrationHandler;

import unique.packagename.dialer.SimpleWebView;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

public class LogInByUsernameFragment extends Fragment {

    /**
     * Both values go into the arguments Bundle, which the framework keeps across fragment
     * re-creation; onViewCreated reads them back under the same keys and dereferences both, so
     * neither may be null.
     */
    public static LogInByUsernameFragment newInstance(RegistrationParameters parameters, RegistrationNumber number) {
        Bundle args = new Bundle();
        args.putParcelable("KEY_REGISTRATION_PARAMETERS", parameters);
        args.putParcelable("KEY_REGISTRATION_NUMBER", number);

        LogInByUsernameFragment fragment = new LogInByUsernameFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Assigned in onViewCreated and null before it runs.
     */
    public EditText usernameField;
    public EditText passwordField;
    public Spinner countrySpinner;
    public CountrySpinnerAdapter countryAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.log_in_by_username_fragment, container, false);
        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The keys must match the ones written in newInstance.
        RegistrationParameters registrationParameters = getArguments().getParcelable("KEY_REGISTRATION_PARAMETERS");

        RegistrationNumber registrationNumber = getArguments().getParcelable("KEY_REGISTRATION_NUMBER");

        usernameField = view.findViewById(R.id.username);
        usernameField.setText(registrationParameters.username);

        // Terms and privacy both call openTerms and open the same page.
        view.findViewById(R.id.sign_up_terms).setOnClickListener(v -> {
            openTerms();
        });

        view.findViewById(R.id.sign_up_privacy).setOnClickListener(v -> {
            openTerms();
        });

        // Forces the username to lower case and keeps the cursor position
        usernameField.addTextChangedListener(new TextWatcher() {
            // pos holds the cursor position from a user edit, and modified marks that the next
            // afterTextChanged pass comes from the lower-casing setText below.
            int pos;
            boolean modified = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence str, int start, int before,
                                      int count) {
                // Skipped during the programmatic setText, so pos keeps the position saved from
                // the user's own edit.
                if (!modified) {
                    pos = usernameField.getSelectionStart();
                }
            }

            @Override
            public void afterTextChanged(Editable str) {
                // setText fires the watcher again before it returns; on that nested pass the saved
                // cursor is restored and the flag cleared, and the outer pass then leaves the loop
                // at break.
                if (modified) {
                    usernameField.setSelection(pos);
                    modified = false;
                }

                char[] chars = str.toString().toCharArray();
                for (char character : chars) {
                    String newCharacter = String.valueOf(character);
                    // A character matches when it is a letter equal to its own upper-case form and
                    // different from its lower-case form: 'A' matches, 'a' does not, '1' fails
                    // isLetter. One match lower-cases the whole text.
                    if(newCharacter.equals(newCharacter.toUpperCase()) && Character.isLetter(character)
                            && !newCharacter.equals(newCharacter.toLowerCase())) {
                        modified = true;

                        usernameField.setText(str.toString().toLowerCase());
                        break;
                    }
                }
            }
        });

        passwordField = view.findViewById(R.id.password);
        passwordField.setText(registrationParameters.password);
        view.findViewById(R.id.button_continue).setOnClickListener(v -> {
            RegistrationNumber number = collectRegistrationNumber();

            // toLowerCase() follows the device's default locale, here and in the watcher.
            String username = usernameField.getText().toString().toLowerCase();
            String password = passwordField.getText().toString();

            // Outside SignUpActivity the tap does nothing; otherwise the activity serves as the
            // thread's Context, and the listener of its callbackHandler receives the result.
            if (getActivity() instanceof SignUpActivity) {
                SignUpActivity activity = (SignUpActivity) getActivity();
                RegistrationHandler registrationHandler = activity.callbackHandler;
                // Each tap starts its own thread and its own request.
                new LogInByIdThread(registrationHandler, username, password, activity, number)
                        .start();
            }
        });

        countrySpinner = view.findViewById(R.id.country_spinner);

        countryAdapter = new CountrySpinnerAdapter(getActivity());
        countrySpinner.setAdapter(countryAdapter);

        // With no stored country, the SIM's country ISO picks the initial entry; false asks
        // setSelection not to animate.
        if (TextUtils.isEmpty(registrationNumber.countryIso)) {

            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = tm.getSimCountryIso();

            int countryIndex = countryAdapter.indexOfCountry(countryCodeValue);
            countrySpinner.setSelection(countryIndex, false);

        } else {
            String countryIso = registrationNumber.countryIso;

            int pos = countryAdapter.indexOfCountry(countryIso);
            countrySpinner.setSelection(pos, false);
        }


        // The permission is checked once, when the view is created: with it the phone sign-up link
        // is wired, and without it the link is hidden.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            view.findViewById(R.id.sign_up_by_phone_number).setOnClickListener(v -> {
               if (getActivity() instanceof SignUpActivity) {
                   ((SignUpActivity) getActivity()).replaceFragment(new SignUpByNumberFragment(), false);
               }
            });
        } else {
            view.findViewById(R.id.sign_up_by_phone_number).setVisibility(View.GONE);
        }

        // Switches to the sign-up form, SignUpByUsernameFragment, through the activity's
        // replaceFragment.
        view.findViewById(R.id.login_by_email).setOnClickListener(v -> {
            if (getActivity() instanceof SignUpActivity) {
                ((SignUpActivity) getActivity()).replaceFragment(new SignUpByUsernameFragment(), false);
            }
        });

        view.findViewById(R.id.sign_up_by_forgot_password).setOnClickListener(v -> {
            // Opened in whatever app handles ACTION_VIEW for this URI, outside this app.
            String forgotPasswordLink="https://server.app.example/VUP/forgot-password";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(forgotPasswordLink));

            startActivity(intent);
        });

    }


    /**
     * Opens the privacy page in SimpleWebView, passing false to putScopeOfRegisteredUser and
     * turning zooming on through extra_zooming.
     */
    private void openTerms() {
        Intent intent = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.putScopeOfRegisteredUser(intent, false);
        intent.putExtra("extra_uri", "https://app.example/en/page/privacy-policy");
        intent.putExtra("extra_zooming", true);
        startActivity(intent);
    }

    /**
     * Dial code and ISO are both read at the same selected position; RegistrationNumber takes the
     * ISO first and the dial code second.
     */
    private RegistrationNumber collectRegistrationNumber() {
        String countryCode = countryAdapter.getDialCode(countrySpinner.getSelectedItemPosition());
        String countryName = countryAdapter.getIsoAt(countrySpinner.getSelectedItemPosition());

        return new RegistrationNumber(countryName, countryCode);
    }
}
