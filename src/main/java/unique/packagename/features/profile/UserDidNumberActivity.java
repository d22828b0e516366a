/*
 * Shows the user's phone numbers as radio buttons so one can be chosen as the display number.
 * onResume clears or creates the RadioGroup, starts a DidFetcher whose callback receives this
 * activity, and attaches the check listener. populateNumbers fills the group with the primary
 * number, the profile phone if it differs, and each fetched DID, then checks the number in use and
 * records its index. finish returns the checked number only if it differs from that initial
 * choice.
 */
package unique.packagename.features.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.callmama.rcs.R;

import java.util.ArrayList;

import app.core.BaseActivity;
import app.core.features.dids.DidFetcher;
import app.core.features.did.DidRepository.DidNumber;
import app.profile.ContactInfo;
import app.core.features.profile.DidsFetchedCallback;
import app.core.features.profile.NumberCheckedListener;
import app.profile.ProfileRepository;
import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;
import unique.packagename.widget.MainTextView;

public class UserDidNumberActivity extends BaseActivity {
    public DidFetcher didFetcher;
    public Context context;
    public RadioGroup numberGroup;
    public ProgressDialog progressDialog;
    public String currentNumber;
    public ArrayList<DidNumberButton> buttons;
    /**
     * Index in buttons of the number that populateNumbers checked; finish compares the current
     * choice with it.
     */
    public int checkedIndex;
    public Handler handler = new Handler();

    /**
     * Expects the list elements to be DidNumber; the capacity leaves room for the primary and
     * current numbers ahead of them.
     */
    public static void populateNumbers(UserDidNumberActivity activity, ArrayList list) {
        activity.buttons = new ArrayList<>(list.size() + 2);
        AppSettings settings = (AppSettings) VippieApplication.getSettingsStore();
        String primaryNumber = settings.getPrimaryNumber();
        if (!TextUtils.isEmpty(primaryNumber)) {
            DidNumberButton button = activity.new DidNumberButton(activity.context);
            activity.styleButton(button);
            button.setNumber(primaryNumber, false);
            activity.numberGroup.addView(button);
            activity.buttons.add(button);
        } else {
            // With no primary number, the profile phone is read here so it can still be listed.
            activity.currentNumber = ProfileRepository.getCurrentProfile().getPhone();
        }

        // Skipped when it equals the primary number, so these two sources do not list the same
        // number twice.
        if (!TextUtils.isEmpty(activity.currentNumber) && !activity.currentNumber.equals(primaryNumber)) {
            DidNumberButton button = activity.new DidNumberButton(activity.context);
            activity.styleButton(button);
            button.setNumber(activity.currentNumber, false);
            activity.numberGroup.addView(button);
            activity.buttons.add(button);
        }

        for (int i = 0; i < list.size(); i++) {
            DidNumberButton button = activity.new DidNumberButton(activity.context);
            activity.styleButton(button);
            activity.numberGroup.addView(button);
            // Fetched DIDs get a '+' prefix for display, and getText strips it again for
            // comparisons.
            button.setNumber(((DidNumber) list.get(i)).number, true);
            activity.buttons.add(button);
        }

        /* Check the number in use: the display number first, then the primary one, else the first */
        if (!activity.buttons.isEmpty()) {
            String displayNumber = settings.getDisplayNumber();
            String primary = settings.getPrimaryNumber();
            boolean found = false;
            // The loop does not stop at a match, so if several buttons show the display number,
            // the last one is checked and recorded.
            for (int i = 0; i < activity.buttons.size(); i++) {
                if (activity.buttons.get(i) != null
                        && activity.buttons.get(i).getText().toString().trim().equals(displayNumber)) {
                    activity.checkedIndex = i;
                    activity.buttons.get(i).setChecked(true);
                    found = true;
                }
            }

            if (!found) {
                boolean foundPrimary = false;
                for (int i = 0; i < activity.buttons.size(); i++) {
                    if (activity.buttons.get(i) != null
                            && activity.buttons.get(i).getText().toString().trim().equals(primary)) {
                        activity.checkedIndex = i;
                        activity.buttons.get(i).setChecked(true);
                        foundPrimary = true;
                    }
                }

                // When neither the display number nor the primary number is present, the first
                // button is checked.
                if (!foundPrimary) {
                    activity.buttons.get(0).setChecked(true);
                    activity.checkedIndex = 0;
                }
            }
        }
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.settings_screen_display_name);
    }

    /**
     * Applies the number text colour and the app font to a radio button.
     */
    public final void styleButton(RadioButton button) {
        button.setTextColor(getResources().getColor(R.color.text_noneditable));

        MainTextView.setCustomFont(button);
    }

    @Override
    public void finish() {
        // -1 means nothing is checked, and in that case no result is set.
        int checkedId = numberGroup.getCheckedRadioButtonId();
        if (checkedId != -1) {
            RadioButton button = (RadioButton)numberGroup.findViewById(checkedId);
            if (button != null) {
                // The result is OK only when the checked button is not the one checked at first.
                // The number goes back as the Intent's action string, read through
                // DidNumberButton.getText, so it has no spaces and no '+'.
                if (buttons != null && buttons.get(checkedIndex) != button) {
                    String didNumber = button.getText()
                            .toString()
                            .trim();
                    setResult(Activity.RESULT_OK, new Intent(didNumber));
                } else
                    setResult(Activity.RESULT_CANCELED);
            }
        }

        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dids_details);
        context = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On each resume the existing buttons are removed so a new fetch does not add duplicates;
        // the group itself is created once and kept.
        if (numberGroup != null)
            numberGroup.removeAllViews();
        else {
            LinearLayout radioGroupHolder = (LinearLayout)findViewById(R.id.radiogroup_holder);
            numberGroup = new RadioGroup(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            radioGroupHolder.addView(numberGroup, params);
        }

		/* Fetch the available numbers */

        didFetcher = new DidFetcher(context, new DidsFetchedCallback(this));
        didFetcher.fetch();

        final ContactInfo profile = ProfileRepository.getCurrentProfile();
        currentNumber = profile.getPhone();

		/* Set the listener for select action */
        numberGroup.setOnCheckedChangeListener(new NumberCheckedListener(this));
    }

    /**
     * Radio button that shows a number after two spaces, while getText gives back the bare digits.
     */
    public class DidNumberButton extends AppCompatRadioButton {

        public DidNumberButton(Context context) {
            super(context, null);
        }

        public void setNumber(String did, boolean setCountryCode) {
            if (setCountryCode) {
                did = "+" + did;
            }

            super.setText("  " + did);
        }

        @Override
        public CharSequence getText() {
            // Trims the spaces and drops one leading '+', so the text "  +12345" is returned as
            // "12345".
            String text = super.getText().toString().trim();
            if (text.startsWith("+")) {
                text = text.substring(1);
            }

            return text;
        }
    }
}
