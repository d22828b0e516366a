/*
 * Handles the send-code tap: it normalizes the entered number, checks its length and, if the
 * length passes, asks for confirmation in a dialog whose yes button leads to
 * ResendSmsDialogListener. A valid number is also bound to startCallbackButton through
 * RetryClickListener; an invalid one only sets an error on the phone field.
 */
package registration.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.callmama.rcs.R;

import app.sip.core.PhoneNumbers;
import app.registration.country.ConfirmDialogListener;
import app.registration.country.DismissDialogListener;
import app.registration.country.PhoneNumberHelper;

import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class SendCodeClickListener implements View.OnClickListener {

    public final RegistrationFragment f;

    public SendCodeClickListener(RegistrationFragment f) {
        this.f = f;
    }

    @Override
    public void onClick(View view) {
        f.dismissProgress();
        PhoneNumberHelper.PhoneCountry country = f.detectCountry(f.getEnteredNumber());
        // setText runs before the RegistrationNumber is built, so any later read of the field sees
        // the stripped text.
        if (country != null) {
            f.selectCountry(country.getPrefixDigits(), true);
            f.phoneNumberField.setText(PhoneNumbers.stripInternationalPrefix(f.getEnteredNumber(), String.valueOf(country.countryCode)));
        }
        f.phoneNumberField.clearFocus();
        final RegistrationNumber registrationNumber = new RegistrationNumber(f.getSelectedIso(), f.getSelectedDialCode(), RegistrationFragment.normalizeNumber(f.getEnteredNumber(), f.getSelectedDialCode()));
        // The length bounds on rawNumber are inclusive: 4 digits fails, 5 and 15 digits pass, and
        // 16 fails.
        boolean valid = registrationNumber.rawNumber.length() >= 5 && registrationNumber.rawNumber.length() <= 15;
        if (valid) {
            String formattedNumber = f.formatNumber(registrationNumber);

            final ResendSmsDialogListener listener = new ResendSmsDialogListener(f, registrationNumber);
            View layout = f.activity.getLayoutInflater().inflate(R.layout.registration_dialog_sms_ask, null);
            TextView textView = (TextView) layout.findViewById(R.id.registration_dialog_sms_number);
            // The dialog layout may lack the number view, in which case the number is simply not
            // shown.
            if (textView != null) {
                textView.setText(formattedNumber);
            }
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(f.activity, R.style.DialogTheme);
            localBuilder.setView(layout);

            localBuilder.setPositiveButton(f.activity.getString(R.string.button_yes), new ConfirmDialogListener(listener));
            localBuilder.setNegativeButton(f.activity.getString(R.string.button_no), new DismissDialogListener(listener));
            AlertDialog dialog = localBuilder.show();
            // Width -1 and height -2 are match-parent and wrap-content, applied to the window
            // after show.
            dialog.getWindow().setLayout(-1, -2);

            f.startCallbackButton.setOnClickListener(new RetryClickListener(f, registrationNumber));
        } else {
            f.phoneNumberField.setError(f.phoneNumberField.getContext().getString(R.string.registration_wrong_number_length));
        }
    }
}
