/*
 * Base for registration screens that pick a country and then finish sign-up. onCreateView inflates
 * the subclass layout, wires the two link views and installs the country adapter. onViewCreated
 * then preselects a country from the SIM and attaches the selection listener, so the adapter must
 * exist before that step. The current position lives in selectedIndex, which the listener,
 * selectCountry and detectSimCountry update and from which the ISO and dial-code getters read the
 * adapter label. Subclasses supply the layout id and react in onCountrySelected, while
 * saveUserData stores the credentials, creates the account and moves on to synchronization
 * options.
 */
package app.registration.country;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;

import app.core.BaseFragment;
import app.account.AccountAuthenticator;
import app.callutil.HostContext;
import app.profile.ProfileEditor;
import app.profile.ProfileRepository;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;

import common.http.HttpRequestSender;
import lib.voip.log.AppLog;

import com.callmama.rcs.R;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileEntry;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

public abstract class BaseRegistrationFragment extends BaseFragment {
	public Activity activity;
	public HostContext presenter = new HostContext(this);
	public Spinner countrySpinner;
	public LinearLayout spinnerFrame;
	public CountrySpinnerAdapter countryAdapter;
	/**
	 * Position of the current country in countryAdapter. 0 is also the fallback when no ISO
	 * matches, and a value above 0 makes detectSimCountry keep it instead of reading the SIM.
	 */
	public int selectedIndex = 0;
	/**
	 * Cleared by dismissProgress, which onPause calls.
	 */
	public ProgressDialog progressDialog;
	public TextView termsView;
	public TextView privacyView;
	public LinearLayout termsContainer;
	public String countryIso;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflateLayout(inflater, container);
		// activity is assigned inline here, before setupAdapter and the link listeners read it.
		countryIso = HttpRequestSender.getDeviceId(activity = getActivity());
		termsView = (TextView) view.findViewById(R.id.registration_terms);
		privacyView = (TextView) view.findViewById(R.id.registration_privacy);
		termsContainer = (LinearLayout) view.findViewById(R.id.terms);
		countrySpinner = (Spinner) view.findViewById(R.id.registration_country_spiner);
		spinnerFrame = (LinearLayout) view.findViewById(R.id.registration_country_spiner_frame);
		termsView.setOnClickListener(new TermsLinkListener(this));
		privacyView.setOnClickListener(new PrivacyLinkListener(this));
		// Needs countrySpinner, found above; the adapter must be in place before onViewCreated
		// reads labels from it.
		setupAdapter();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The initial country is reported by calling onCountrySelected directly; the listener for
		// later picks is attached only afterwards.
		detectSimCountry();
		countrySpinner.setOnItemSelectedListener(new CountrySelectionListener(this));
	}

	public void dismissProgress() {
		// Nulling the field after dismissing turns repeated calls, for example from onPause, into
		// no-ops.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	} 

	public abstract int getLayoutId();

	@Override
	public void onPause(){
		super.onPause();
		dismissProgress();
	}

	@Override
	public void onDetach() {
		AppLog.Logger.debug("BaseRegistrationFragment, detaching fragment "
				+ this.getActivity().getClass().getName());
		super.onDetach();
	}

	/**
	 * Guesses the country of a number typed in international form, preferring the one shown in the
	 * spinner. Only texts of at least five characters starting with +, 00 or 011 are looked up,
	 * after that prefix is cut off; otherwise the result is null. If three candidates share the
	 * code and the spinner shows the second, the second is returned, else the first candidate.
	 */
	public PhoneNumberHelper.PhoneCountry detectCountry(String text) {
		String compareCountry = (String) countrySpinner.getSelectedItem();
		// Collect phone countries
		PhoneNumberHelper.PhoneCountry[] countries = null;
		PhoneNumberHelper helper = new PhoneNumberHelper(activity);
		if (text.length() >= 5) {
			if (text.startsWith("+")) {
				countries = helper.findCountries(text.substring(1));
			} else if (text.startsWith("00")) {
				countries = helper.findCountries(text.substring(2));
			} else if (text.startsWith("011")) {
				countries = helper.findCountries(text.substring(3));
			}
		}
		// Check if any of collected phone countries equal detected currently
		// country
		PhoneNumberHelper.PhoneCountry result = null;
		// With nothing selected, matching is skipped and the first candidate is used.
		if (!TextUtils.isEmpty(compareCountry)) {
			for (int i = 0; result == null && countries != null
					&& i < countries.length; i++) {
				if (countries[i].label.equalsIgnoreCase(compareCountry)) {
					result = countries[i];
				}
			}
		}
		// If result is still NULL and countries contains data, assign first
		// item
		if (result == null && countries != null && countries.length > 0) {
			result = countries[0];
		}

		AppLog.Logger.debug(String.format(
				"BaseRegistrationFragment: checkNumberCountry for number: %s result: %s",
				text, result));

		return result;
	}

	/**
	 * Returns the first position whose label contains the ISO in brackets, so 'de' matches a label
	 * with '[de]'. The match is case sensitive, and an empty ISO or no match gives 0.
	 */
	public int findCountryIndex(String iso) {
		if (!iso.equals(""))
			for (int i = 0; i < countryAdapter.getCount(); i++) {
				String item = countryAdapter.getItem(i).toString();
				if (item.contains("[" + iso + "]"))
					return i;
			}
		return 0;
	}

	/**
	 * Takes the text between the first '[' and the next ']', so 'Germany (+49) [de]' gives 'de'.
	 */
	public String getSelectedIso() {
		String t = countryAdapter.getItem(selectedIndex).toString();
		int st = t.indexOf("[");
		int end = t.indexOf("]", st + 1);
		return t.substring(st + 1, end);
	}

	/**
	 * Takes the text between '(+' and the next ')', so 'Germany (+49) [de]' gives '49'. Without a
	 * closing ')' the text runs up to the last character but one.
	 */
	public String getSelectedDialCode() {
		String t = countryAdapter.getItem(selectedIndex).toString();
		int st = t.indexOf("(+");
		int end = t.indexOf(")", st + 2);
		return t.substring(st + 2, end >= 0 ? end : t.length() - 1);
	}

	public View inflateLayout(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(getLayoutId(), container, false);
	}

	/**
	 * Returns the SIM line number without its country code, using the label that carries the SIM
	 * ISO to find the dial code. For example, '+4915112345' with ISO 'de' and a label holding
	 * '(+49)' and '[de]' becomes '15112345'. The result is an empty string when the number is
	 * unavailable or the SIM reports no ISO.
	 */
	public String getDevicePhoneNumber() {
		TelephonyManager tMgr = (TelephonyManager) this.activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		String number;
		try {
			number = tMgr.getLine1Number();
		} catch (SecurityException e) {
			number = null;
		}
		String iso = tMgr.getSimCountryIso();

		String countryCode = "";
		if (!iso.equals(""))
			for (int i = 0; i < countryAdapter.getCount(); i++) {
				String item = countryAdapter.getItem(i).toString();
				if (item.contains("[" + iso + "]")) {
					countryCode = item;
					break;
				}
			}

		// An ISO with no matching label yields an empty code; startsWith then accepts it, and
		// replaceFirst leaves the number unchanged.
		countryCode = parseCountryCode(countryCode);
		AppLog.Logger.info("Obtained phone number is: " + number);
		if (number != null && !"".equals(iso)) {
			number = number.replace("+", "");
			if (number.startsWith(countryCode)) {
				number = number.replaceFirst(countryCode, "");
			}
			AppLog.Logger.debug("RegistrationActivity setting number as: " + number);
			return number;
		} else
			return "";
	}

	/**
	 * Returns the text between '(+' and ')'. The result is an empty string when no ')' follows, as
	 * for the empty label passed when no country matched.
	 */
	private String parseCountryCode(String country) {
		String result = "";
		try {
			int st = country.indexOf("(+") + 2;
			int end = country.indexOf(")");
			if (st > -1 && end > st) {
				result = country.substring(st, end);
			}
		} catch (Exception e) {
			AppLog.Logger.error("Error getting country code from iso", e);
		}
		return result;
	}

	public abstract void onCountrySelected(int position, String countryCode);

	/**
	 * Uses the collapsed-view variant that shows the short name and the flag.
	 */
	public void setupAdapter() {
		countryAdapter = new ClosedCountrySpinnerAdapter(activity);
		countrySpinner.setAdapter(countryAdapter);
	}

	/**
	 * Does nothing when no view has focus; any failure is logged and swallowed, so callers carry
	 * on.
	 */
	public void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && getActivity().getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(), 0);
			}
		} catch (Exception e) {
			AppLog.Logger.error("Problem hiding keyboard, will not hide", e);
		}
	}

	public String getExistingAccountMessage() {
		return getText(R.string.registration_existing_account).toString();
	}

	public String getActivatedMessage() {
		return getText(R.string.registration_activated_account).toString();
	}

	/**
	 * The index is set first because getSelectedDialCode reads selectedIndex. isChangeMade is
	 * passed as the animate flag of Spinner.setSelection.
	 */
	public void selectCountry(String iso, boolean isChangeMade) {
		selectedIndex = findCountryIndex(iso);
		countrySpinner.setSelection(selectedIndex, isChangeMade);
		onCountrySelected(selectedIndex, getSelectedDialCode());
	}

	/**
	 * A positive selectedIndex means a country was already chosen, for example before the view was
	 * recreated, so it is reapplied instead of reading the SIM.
	 */
	public void detectSimCountry() {
		if (selectedIndex > 0) {
			countrySpinner.setSelection(selectedIndex, false);
			onCountrySelected(selectedIndex, getSelectedDialCode());
			return;
		}
		TelephonyManager tMgr = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		// This local shadows the countryIso field, which stays unchanged.
		String countryIso = tMgr.getSimCountryIso();
		AppLog.Logger.debug("Recieved countryIso: " + countryIso);
		selectCountry(countryIso, false);
	}

	/**
	 * Persists the new account and leaves registration. The display name falls back to the
	 * prepared number, and to the login if that is empty too. Each settings key must already exist
	 * in settings.entries, because the lookup result is used directly. Settings are saved before
	 * the profile login is committed and the system account is created. The synchronization screen
	 * then starts with CLEAR_TOP, and finishAffinity closes this task's registration activities.
	 */
	public void saveUserData(String login, String password, String displayName,
			RegistrationNumber number) {
		AppLog.Logger.debug("BaseRegistrationFragment: saving userData to prefs");
		if (TextUtils.isEmpty(displayName)) {
				displayName = number.preparedNumber;
		}
		SettingsStore settings = ((AppSettings) VippieApplication.getAccount()).settings;
		settings.entries.get("settings_key_user_name").value = login;
		settings.entries.get("settings_key_password").value = password;
		settings.entries.get("settings_key_country_code").value = number.countryCode;
		settings.entries.get("settings_key_country_iso").value = number.countryIso;
		settings.entries.get("settings_key_registration_username").value =
				number.preparedNumber;
		// This second check covers a prepared number that is empty as well.
		if (TextUtils.isEmpty(displayName)) {
			settings.entries.get("settings_key_display_name").value = login;
		} else {
			settings.entries.get("settings_key_display_name").value = displayName;
		}

		settings.saveToDefaultPrefs();

		ProfileEditor editor = (ProfileEditor) ProfileRepository.getCurrentProfile().getEditor();
		SharedPreferences.Editor prefsEditor = editor.editor;
		MyProfileEntry entry = MyProfileEntry.LOGIN;
		prefsEditor.putString(entry.name(), login);
		editor.editor.commit();

		AccountAuthenticator.createAccount(activity, login, password, password);

		Intent i = new Intent(activity, SynchronizationOptionsActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		ActivityCompat.finishAffinity(activity);
	}

	/**
	 * Shows the existing-account text, then saves; saveUserData ends by finishing the activity.
	 */
	public void onRegistrationComplete(String login,
			String password, String displayName, RegistrationNumber number) {
		Toast.makeText(activity, getExistingAccountMessage(),
				Toast.LENGTH_LONG).show();
		saveUserData(login, password, displayName, number);
	}

}
