/*
 * Shows a title-less dialog-style screen that lets the user enter a contact email and a
 * description for log collection, with the email pre-filled from global preferences. The send
 * button accepts input only when both fields are non-blank, then closes the screen and writes the
 * email back under the same preference key it was read from.
 */
package unique.packagename.util;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.callmama.rcs.R;

import lib.voip.log.AppLog;

import app.core.ActivityUtils;

import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;

import unique.packagename.VippieApplication;
import unique.packagename.service.cloud.MyFirebaseMessagingService;

public class LogCollectorInputActivity extends ActivityUtils {
    // Show dialog to user to collect his info
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 120 dpi is the Android low-density bucket, so only those screens also pan the window for
        // the keyboard. Every density starts with the keyboard hidden.
        if(dm.densityDpi == 120) {
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN | LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }else{
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // Must run before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView (R.layout.log_input_dialog);
        final EditText emailField = (EditText) findViewById(R.id.email);
        // A missing entry leaves the email field empty rather than failing.
        SettingsStore.Setting savedEntry = ((AppSettings) VippieApplication.getAccount()).globalPreferences.entries.get("settings_key_log_sender_email");
        String savedSender;
        if (savedEntry != null) {
            savedSender = savedEntry.value;
        } else {
            savedSender = "";
        }
        AppLog.Logger.info("Saved sender: " + savedSender);
        emailField.setText(savedSender);
        final EditText descriptionField = (EditText) findViewById(R.id.description);
        final Button sendBtn = (Button) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String email = emailField.getText().toString();
                final String description = descriptionField.getText().toString();
                // If either field is blank, a toast is shown and the screen stays open with its
                // input intact.
                if(MyFirebaseMessagingService.PushHelpers.isBlankText(email) || MyFirebaseMessagingService.PushHelpers.isBlankText(description)) {
                    Toast.makeText(LogCollectorInputActivity.this, R.string.log_input_error_msg, Toast.LENGTH_LONG).show();
                } else {
                    // finish only schedules closing, so the save on the next line still runs.
                    finish();
                    setLogSenderEmail(email);
                }
            }
        });
    }

    /**
     * Persists to default prefs only when setString reports success. Otherwise it logs an error
     * and saves nothing.
     */
    public static void setLogSenderEmail(String email) {
        final AppSettings settings = (AppSettings) VippieApplication.getAccount();
        boolean result = settings.globalPreferences.setString("settings_key_log_sender_email", email);
        if(result) {
            settings.globalPreferences.saveToDefaultPrefs();
            AppLog.Logger.info(String.format("LogSenderEmail changed to: %s", email));
        } else {
            AppLog.Logger.error("Couldn't save LogSenderEmail value in settings");
        }
    }

}
