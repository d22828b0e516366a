package registration.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.voip.log.AppLog;

import unique.packagename.registration.number.RegistrationFragment;

/**
 * Takes the verification SMS that the SMS Retriever API hands over once it has been started
 * (RegistrationFragment.onResume, AccountActivatedListener): the 4-digit code of the message goes
 * into the code field and is sent, as the user would.
 */
public class SmsCodeReceiver extends BroadcastReceiver {

    /** SmsRetriever.SMS_RETRIEVED_ACTION, with its extras EXTRA_STATUS and EXTRA_SMS_MESSAGE. */
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    /** Only Play services may send the broadcast. */
    public static final String SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND";

    public static final Pattern CODE = Pattern.compile("(?<!\\d)(\\d{4})(?!\\d)");

    public final RegistrationFragment fragment;

    public SmsCodeReceiver(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(SMS_RETRIEVED_ACTION), SEND_PERMISSION, null);
    }

    /** The code in an SMS text, or null when it holds no 4-digit group. */
    public static String findCode(String message) {
        if (message == null) {
            return null;
        }
        Matcher matcher = CODE.matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (!SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null) {
            return;
        }
        Status status = (Status) extras.get(EXTRA_STATUS);
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
            // TIMEOUT: no SMS within five minutes; the code can still be typed.
            AppLog.Logger.info("SmsCodeReceiver: no verification SMS, status " + status);
            return;
        }
        String code = findCode(extras.getString(EXTRA_SMS_MESSAGE));
        if (code == null || fragment.getActivity() == null) {
            return;
        }
        fragment.verificationCodeField.setText(code);
        if (fragment.sendCodeButton.getVisibility() == View.VISIBLE && fragment.sendCodeButton.isEnabled()) {
            fragment.sendCodeButton.performClick();
        }
    }
}
