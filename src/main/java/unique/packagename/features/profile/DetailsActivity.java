/*
 * Lets the user edit the current profile's first and last name, city, country, sex and birthday.
 * onCreate loads the profile from ProfileRepository into the views and preselects a country from
 * the stored ISO code or the SIM. Birthday changes are written and committed at once through
 * onDateSet and saveBirthday. The other fields are compared with the stored values in finish, and
 * each difference goes into one lazily created editor that is then uploaded. Taps on sex and
 * birthday are handled by listener classes that receive this activity.
 */
package unique.packagename.features.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.callmama.rcs.R;

import lib.voip.log.AppLog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.core.BaseActivity;
import app.core.features.profile.BirthdayClickListener;
import app.profile.ContactInfo;
import app.core.features.profile.CountryAdapter;
import app.core.features.profile.CountrySelectedListener;
import app.profile.ProfileEditor;
import app.profile.ProfileRepository;
import app.profile.ProfileWriter;
import app.core.features.profile.SexClickListener;

/**
 * Screen for editing the user's own profile details.
 */
public class DetailsActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Set to this in onCreate and used for toasts and the birthday text.
     */
    public Context context;
    public ProfileWriter saveAction;
    public ContactInfo profile;
    public EditText firstNameField;
    public EditText lastNameField;
    public EditText cityField;
    public Spinner countrySpinner;
    public TextView sexValue;
    public LinearLayout sexSection;
    public TextView birthdayValue;
    public CountryAdapter countryAdapter;
    /**
     * Index into countryAdapter that finish reads; it starts at 0, so the first country is used
     * when neither the stored nor the SIM ISO matches.
     */
    public int selectedCountryIndex = 0;
    public PopupWindow popupWindow;
    // -1 picks a birthday, -2 clears it
    public int datePickerMode = 999;

    /**
     * Both static helpers only call refresh on the given activity.
     */
    public static void triggerRefresh(DetailsActivity activity) {
        activity.refresh();
    }

    public static void triggerRefreshAgain(DetailsActivity activity) {
        activity.refresh();
    }

    /**
     * Created on first need and then reused, so saveAction stays null until finish finds a changed
     * field; finish relies on that null to skip the upload.
     */
    public final ProfileWriter getSaveAction() {
        if (saveAction == null)
            saveAction = profile.getEditor();

        return saveAction;
    }

    /**
     * Uses its own editor rather than saveAction and commits at once, storing the birthday as
     * epoch milliseconds in decimal text. An unparsable string is only printed, and nothing is
     * saved.
     */
    public final void saveBirthday(String DOB) {
        try {
            /* Convert to normal date format */
            final Date birthday = UserProfileOld.parseDate(DOB);
            ProfileEditor action = (ProfileEditor) profile.getEditor();
            action.editor.putString(MyProfileEntry.BIRTHDAY.name(), Long.toString(birthday.getTime()));
            action.editor.commit();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the formatted birthday only when one is stored and it is not the 1900-01-01
     * placeholder that isValidBirthday detects. A missing date, the placeholder or any exception
     * leaves the text empty.
     */
    public final void updateBirthdayText() {
        if (profile != null) {
            boolean done = false;
            Date profileBirthday = profile.getBirthday();

            try {
                if (profileBirthday != null && !UserProfileOld.isValidBirthday(profileBirthday)) {
                    String niceDate = this.profile.getBirthdayText(context);
                    birthdayValue.setText(niceDate);
                    done = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!done) {
                birthdayValue.setText("");
            }
        }
    }

    /**
     * Only the codes "f" and "m" change the label; any other value leaves the current text as it
     * is.
     */
    public final void updateSexText() {
        if (profile != null) {
            String mSex = this.profile.getSex();
            if (mSex.equals("f")) {
                sexValue.setText(getString(R.string.profile_sex_female));
            } else if (mSex.equals("m")) {
                sexValue.setText(getString(R.string.profile_sex_male));
            }
        }
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.more_my_profile_details);
    }

    /**
     * Collects edits before closing: each field that differs from the stored value is put into the
     * shared editor. RESULT_OK is set whenever a profile was loaded, even if nothing changed.
     */
    @Override
    public void finish() {
        if (profile != null) {

			/* Check various EditText for changes */
            String mFirstName = firstNameField.getText().toString();
            if (!mFirstName.equals(this.profile.getFirstName()))
                ((ProfileEditor) getSaveAction()).editor.putString(MyProfileEntry.FIRST_NAME.name(), mFirstName);

            String mLastName = lastNameField.getText().toString();

            if (!mLastName.equals(this.profile.getLastName()))
                ((ProfileEditor) getSaveAction()).editor.putString(MyProfileEntry.LAST_NAME.name(), mLastName);

            String mLastNameN = lastNameField.getText().toString();
            if (!mLastNameN.equals(this.profile.getLastName()))
                ((ProfileEditor) getSaveAction()).editor.putString(MyProfileEntry.LAST_NAME.name(), mLastNameN);

            // The label is mapped back to its code so that "f" or "m" is compared; text matching
            // neither label is compared as it stands.
            String mSex = sexValue.getText().toString();
            if (mSex.equals(getString(R.string.profile_sex_female)))
                mSex = "f";
            else if (mSex.equals(getString(R.string.profile_sex_male)))
                mSex = "m";
            if (!mSex.equals(this.profile.getSex()))
                ((ProfileEditor) getSaveAction()).editor.putString(MyProfileEntry.SEX.name(), mSex);

            // Adapter items carry the ISO code in brackets, so an item such as "France [FR]"
            // yields "FR".
            String mCountrySpinner = countryAdapter.getItem(selectedCountryIndex)
                    .toString();
            mCountrySpinner = mCountrySpinner.substring(mCountrySpinner.indexOf("[") + 1, mCountrySpinner.indexOf("]"));

            String mCountryIso = mCountrySpinner;
            if (!mCountryIso.equals(this.profile.getCountryIso()))
                ((ProfileEditor) getSaveAction()).editor.putString(MyProfileEntry.COUNTRY_ISO.name(), mCountryIso);

            String mCity = cityField.getText().toString();
            if (!mCity.equals(this.profile.getCity()))
                ((ProfileEditor) getSaveAction()).editor.putString(MyProfileEntry.CITY.name(), mCity);

			/* If any change made call upload */
            if (saveAction != null)
                ((ProfileEditor) saveAction).uploadProfile(this, null);

            setResult(Activity.RESULT_OK);
        } else
            setResult(Activity.RESULT_CANCELED, null);

        // The popup is dismissed before super.finish so it is not left open over a closing
        // activity.
        if (popupWindow != null)
            popupWindow.dismiss();

        super.finish();
    }

    /**
     * Back closes a showing popup and stays on the screen. Only when there is no popup, or it is
     * hidden, does the activity go back and so run finish.
     */
    @Override
    public void onBackPressed() {
        if (popupWindow != null)
            if (popupWindow.isShowing())
                popupWindow.dismiss();
            else
                super.onBackPressed();
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_activity);

        context = this;

        firstNameField = (EditText) findViewById(R.id.profile_first_name_val);
        lastNameField = (EditText) findViewById(R.id.profile_last_name_val);
        sexSection = (LinearLayout) findViewById(R.id.profile_sex_section);
        sexValue = (TextView) findViewById(R.id.profile_sex_val);
        birthdayValue = (TextView) findViewById(R.id.profile_birthday_val);
        countrySpinner = (Spinner) findViewById(R.id.details_country_spiner);
        cityField = (EditText) findViewById(R.id.profile_city_val);

        profile = ProfileRepository.getCurrentProfile();
        if (profile != null) {
            countryAdapter = new CountryAdapter(this);
            countrySpinner.setAdapter(countryAdapter);
            TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String iso = profile.getCountryIso();

            String msg = "Recieved countryIso: " + iso;
            AppLog.instance.log(msg);

            // A blank stored code falls back to the SIM country, uppercased to match the bracketed
            // codes in the adapter items.
            if ("".equals(iso)) {
                iso = telMgr.getSimCountryIso().toUpperCase();
            }

            if (!"".equals(iso)) {
                // Takes the first item containing "[ISO]"; with no match the index stays 0.
                for (int i = 0; i < countryAdapter.countryNames.length; i++) {
                    if (countryAdapter.getItem(i).toString().contains("[" + iso + "]")) {
                        selectedCountryIndex = i;
                        break;
                    }
                }
            }

            countrySpinner.setSelection(selectedCountryIndex);
            countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this));

            /* Now set the entries of profile */
            if (!profile.getFirstName().equals("NULL"))
                firstNameField.setText(profile.getFirstName());

            // The literal "NULL" stands for an unset value, so such fields are left blank.
            if (!profile.getLastName().equals("NULL"))
                lastNameField.setText(profile.getLastName());

            if (!profile.getCity().equals("NULL"))
                cityField.setText(profile.getCity());

            if (!profile.getSex().equals("NULL"))
                updateSexText();

            updateBirthdayText();

            sexValue.setOnClickListener(new SexClickListener(this));
            birthdayValue.setOnClickListener(new BirthdayClickListener(this));
        } else {
            // Without a profile the screen shows no data, and finish returns RESULT_CANCELED.
            if (countrySpinner != null) {
                countrySpinner.setVisibility(View.INVISIBLE);
            }
            Toast.makeText(context, getString(R.string.profile_problem_details), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        switch (datePickerMode) {
            // monthOfYear is zero-based, so the text adds 1. Picking 1990, 0, 5 gives "1990-1-5",
            // which the lenient yyyy-MM-dd parser reads as 5 January 1990.
            case -1: {
                Calendar dateFromPicker = Calendar.getInstance();
                GregorianCalendar today = new GregorianCalendar();
                dateFromPicker.set(year, monthOfYear, dayOfMonth);
                // dateFromPicker keeps the time of day from its creation, just before today's, so
                // today's date is accepted and only later dates are refused.
                if (!dateFromPicker.after(today)) {
                    StringBuilder birthday = new StringBuilder().append(year)
                            .append("-")
                            .append(monthOfYear + 1)
                            .append("-")
                            .append(dayOfMonth);
                    /* Save the selected birthday */
                    saveBirthday(String.valueOf(birthday));
                    updateBirthdayText();
                } else {
                    Toast.makeText(context, R.string.details_activity_birht_date_in_future_error,
                            Toast.LENGTH_LONG)
                            .show();
                }
                break;
            }
            // Clearing stores the 1900-01-01 placeholder, which updateBirthdayText then shows as
            // empty.
            case -2: {
                saveBirthday("1900-01-01");
                updateBirthdayText();
                break;
            }
        }
    }

    /**
     * Shows the stored sex and birthday again.
     */
    public final void refresh() {
        updateSexText();
        updateBirthdayText();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
