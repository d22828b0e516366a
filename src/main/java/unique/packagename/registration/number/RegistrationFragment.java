/*
 * Hosts the phone-number sign-up screen: it binds the views, hands number submission and code
 * verification to click listeners and a SignUpByNumberHandler, and drives what is visible through
 * StateController. Integer states come from the launching intent, from the resend timer and from
 * other callers of onStateChanged. Each state shows or hides the number fields, the code section,
 * the buttons and the countdown. State changes reach the views only while the fragment is active,
 * from onCreateView or onResume until onPause. onResume starts the SMS Retriever, and onPause
 * resets the handler and drops the SMS receiver.
 */
package unique.packagename.registration.number;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.callmama.rcs.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.List;

import app.registration.country.BaseRegistrationFragment;
import app.registration.country.DialogCallback;
import app.registration.country.DialogConfirmListener;
import app.registration.country.DialogDismissListener;
import app.registration.listener.RegistrationStateListener;
import registration.ui.AccountActivatedListener;
import registration.ui.EditorDoneListener;
import registration.ui.EnterKeyNextListener;
import registration.ui.IgnoreFailureListener;
import registration.ui.NumberFocusChangeListener;
import registration.ui.RegistrationResultHandler;
import registration.ui.SendCodeClickListener;
import registration.ui.SmsCodeReceiver;
import registration.ui.VerifyCodeClickListener;
import app.registration.signup.SignUpByNumberHandler;

import lib.voip.log.Logger;

import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.widget.DefocusableEditText;

/**
 * This registration fragment is a host for SignUpByNumberHandler
 */
@Deprecated
public class RegistrationFragment extends BaseRegistrationFragment {
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement RegistrationStateListener. Otherwise the cast fails
            // and is rethrown with the activity named in the message.
            listener = (RegistrationStateListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IOnRegistrationBtnListener");
        }
    }
    
    @Override
    public String getTitle(Context context) {
        // This screen supplies no title.
        return null;
    }
    
    //<editor-fold defaultstate="collapsed" desc="fields">
    public StateController stateController = new StateController();
    public LinearLayout phoneNumberFrame;
    public TextView countryCodeView;
    
    public DefocusableEditText phoneNumberField;
    public DefocusableEditText verificationCodeField;
    
    public LinearLayout registerButton;
    public LinearLayout sendCodeButton;
    public LinearLayout startCallbackButton;
    public TableRow verificationSection;
    public TextView countdownView;
    public TextView codeSentView;
    public TextView createInfoView;
    public ResendCountDownTimer resendTimer;
    public ViewGroup container;
    
    public RegistrationStateListener listener;
    public SignUpByNumberHandler signUpHandler;
    /** Takes the verification SMS while the SMS Retriever runs (set by AccountActivatedListener). */
    public SmsCodeReceiver smsReceiver;
    
    /**
     * True when the activity was started with the update-phone-number action or a subclass
     * overrides isUpdateModeHook. It is passed on to start2 when a number is created.
     */
    public boolean isUpdateMode = false;
    
    /**
     * Filled from the fragment arguments by loadNumberFromArguments. An empty value means no
     * number was passed in.
     */
    public String pendingPhoneNumber = "";
    /**
     * Holds the country ISO from the passed RegistrationNumber, not the dialing code.
     * onViewCreated hands it to selectCountry.
     */
    public String pendingCountryCode = "";
    public boolean pendingState;
    
    /**
     * Dialing codes for which normalizeNumber keeps a leading country code instead of stripping
     * it.
     */
    public static List<String> trunkPrefixCodes = Arrays.asList("7", "47", "39");
    
    //</editor-fold>
    
    @Override
    public int getLayoutId() {
        return R.layout.registration_activity_number;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup _container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, _container, savedInstanceState);
        container = _container;
        
        // Keeps the keyboard hidden on entry and pans the window rather than resizing it when the
        // keyboard opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        String s = "ANdorid version: " + Build.VERSION.RELEASE + ", Device model: " + Build.MANUFACTURER + " " + Build.MODEL + ", device Id is: " + this.countryIso;
        Logger.debug(s);
        
        Intent intent = activity.getIntent();
        // Only this exact intent action, or the subclass hook, turns on update mode.
        isUpdateMode = "action_update_phone_number".equals(intent.getAction()) || this.isUpdateModeHook();
        
        RegistrationResultHandler resultHandler = new RegistrationResultHandler(this);
        signUpHandler = new SignUpByNumberHandler(activity, resultHandler);
        // The handler is initialised with the detected country ISO before any click listener can
        // use it.
        signUpHandler.init(countryIso);
        
        phoneNumberField = (DefocusableEditText) root.findViewById(R.id.registration_phone_number_value);
        phoneNumberFrame = (LinearLayout) root.findViewById(R.id.registration_phone_number_frame);
        verificationCodeField = (DefocusableEditText) root.findViewById(R.id.verification_code_value);
        countryCodeView = (TextView) root.findViewById(R.id.registration_country_code_value);
        
        registerButton = (LinearLayout) root.findViewById(R.id.registration_register_button);
        sendCodeButton = (LinearLayout) root.findViewById(R.id.registration_send_code_button);
        startCallbackButton = (LinearLayout) root.findViewById(R.id.registration_start_callback);
        
        verificationSection = (TableRow) root.findViewById(R.id.verification_code_section);
        codeSentView = (TextView) root.findViewById(R.id.registration_code_sent);
        countdownView = (TextView) root.findViewById(R.id.registration_countdown);
        createInfoView = (TextView) root.findViewById(R.id.registration_create_info);
        
        // The pending number and country must be loaded before the first state change below.
        // Otherwise state 1 cannot prefill the field and onViewCreated cannot select the country.
        loadNumberFromArguments(this.getArguments());
        
        registerButton.setOnClickListener(new SendCodeClickListener(this));
        sendCodeButton.setOnClickListener(new VerifyCodeClickListener(this));
        // isActive must be set first, because onStateChanged ignores every state while it is
        // false.
        stateController.isActive= true;
        // With no state extra the screen opens in state 10.
        int state = intent.getIntExtra("registration_state_extra", 10);
        stateController.onStateChanged(state);
        
        phoneNumberField.setOnFocusChangeListener(new NumberFocusChangeListener(this));
        phoneNumberField.setOnEditorActionListener(new EnterKeyNextListener(this));
        verificationCodeField.setOnEditorActionListener(new EditorDoneListener(this));
        
        return root;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only runs when a RegistrationNumber came in the arguments. It selects that country
        // without further action (the false flag).
        if (pendingCountryCode.length() > 0) {
            selectCountry(pendingCountryCode, false);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Marks the controller inactive so timer ticks or finishes and other state changes while
        // paused do not touch the views.
        stateController.isActive = false;
        signUpHandler.reset();
        if (smsReceiver != null) {
            activity.unregisterReceiver(smsReceiver);
            // Cleared after unregistering so the next pause does not unregister the same receiver
            // twice.
            smsReceiver = null;
        }
    }
    
    // Hook to activate editing existing number
    public boolean isUpdateModeHook() {
        return false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        stateController.isActive = true;
        // Rechecks the current field contents with the handler each time the screen returns to the
        // foreground.
        signUpHandler.isVerified(this.getEnteredNumber());
        
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Starts the SMS Retriever on KitKat and later. The success listener sets up
                // smsReceiver, and a failure is handled by IgnoreFailureListener.
                Task<Void> t = SmsRetriever.getClient(getActivity()).startSmsRetriever();
                t.addOnSuccessListener(new AccountActivatedListener(this));
                t.addOnFailureListener(new IgnoreFailureListener(this));
            }
        }
        catch (Exception e) {
            // Any error while starting the retriever is logged and the screen goes on without
            // automatic code reading.
            Logger.error("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
        }
    }
    
    /**
     * Counts down the wait before another code can be requested. States 2 and 7 create it with 60
     * s in 1 s steps.
     */
    public class ResendCountDownTimer extends CountDownTimer {
        
        public ResendCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onFinish() {
            // When the wait runs out the screen switches to state 3, which shows the callback
            // button. This is dropped if the fragment is paused.
            stateController.onStateChanged(3);
        }
        
        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds are truncated, e.g. 59 500 ms left shows "59s".
            int seconds = (int)(millisUntilFinished / 1000);
            countdownView.setText(seconds + "s");
        }
    }
    
    public class StateController {
        
        public boolean isActive = false;
        /**
         * Holds the last state passed while active, including values that match no case below.
         */
        public int currentState = 10;
        
        public final void setFieldsEnabled(boolean enabled) {
            // Disabling hides the number and country frames entirely (GONE), not just greys them
            // out.
            int visibility = enabled ? View.VISIBLE : View.GONE;
            
            phoneNumberFrame.setVisibility(visibility);
            spinnerFrame.setVisibility(visibility);
            
            setFieldBackground(phoneNumberField, enabled);
            setFieldBackground(countryCodeView, enabled);
            
            if (enabled) {
                countrySpinner.setEnabled(enabled);
                phoneNumberField.setTextColor(activity.getResources().getColor(R.color.registration_number));
            }
            else {
                countrySpinner.setEnabled(enabled);
                phoneNumberField.setTextColor(activity.getResources().getColor(R.color.registration_number_disabled));
            }
        }
        
        public void onStateChanged(int state) {
            // Inactive means before onCreateView activates it or while paused. The state is then
            // neither shown nor remembered.
            if (!isActive) return;
            
            currentState = state;
            switch (state) {
                // State 1 is number entry: fields editable, number prefilled, register button
                // shown, code section hidden.
                case 1:
                    setFieldsEnabled(true);
                    // An empty pending number falls back to getDevicePhoneNumber().
                    String number = pendingPhoneNumber.length() == 0 ? getDevicePhoneNumber() : pendingPhoneNumber;
                    phoneNumberField.setText(number);
                    registerButton.setVisibility(View.VISIBLE);
                    verificationSection.setVisibility(View.GONE);
                    sendCodeButton.setVisibility(View.GONE);
                    codeSentView.setVisibility(View.GONE);
                    startCallbackButton.setVisibility(View.GONE);
                    countdownView.setVisibility(View.GONE);
                    termsContainer.setVisibility(View.GONE);
                    createInfoView.setVisibility(View.GONE);
                    countryCodeView.setVisibility(View.VISIBLE);
                    break;
                // State 10 shows only the number frame with a disabled-looking background. The
                // country spinner, code views and all buttons are hidden.
                case 10:
                    setFieldsEnabled(true);
                    spinnerFrame.setVisibility(View.GONE);
                    countryCodeView.setVisibility(View.GONE);
                    registerButton.setVisibility(View.GONE);
                    verificationSection.setVisibility(View.GONE);
                    sendCodeButton.setVisibility(View.GONE);
                    codeSentView.setVisibility(View.GONE);
                    startCallbackButton.setVisibility(View.GONE);
                    countdownView.setVisibility(View.GONE);
                    termsContainer.setVisibility(View.GONE);
                    createInfoView.setVisibility(View.GONE);
                    countryCodeView.setVisibility(View.GONE);
                    
                    setFieldBackground(phoneNumberField, false);
                    break;
                // State 9 shows the code section with the verify button disabled and stops any
                // running resend countdown.
                case 9:
                    if (resendTimer != null) {
                        try { resendTimer.cancel(); }
                        catch (Exception e) { Logger.error("RegistrationActivityStepTwo error finish counter: ", e); }
                    }
                    
                    setFieldsEnabled(false);
                    verificationSection.setVisibility(View.VISIBLE);
                    sendCodeButton.setVisibility(View.VISIBLE);
                    sendCodeButton.setEnabled(false);
                    
                    codeSentView.setVisibility(View.GONE);
                    startCallbackButton.setVisibility(View.GONE);
                    countdownView.setVisibility(View.GONE);
                    
                    registerButton.setVisibility(View.GONE);
                    termsContainer.setVisibility(View.GONE);
                    createInfoView.setVisibility(View.GONE);
                    break;
                // State 3 enables the verify button, shows the callback button and stops the
                // countdown.
                case 3:
                    if (resendTimer != null) {
                        try { resendTimer.cancel(); }
                        catch (Exception e) { Logger.error("RegistrationActivityStepTwo error finish counter: ", e); }
                    }
                    
                    setFieldsEnabled(false);
                    verificationSection.setVisibility(View.VISIBLE);
                    sendCodeButton.setVisibility(View.VISIBLE);
                    sendCodeButton.setEnabled(true);
                    
                    codeSentView.setVisibility(View.GONE);
                    startCallbackButton.setVisibility(View.VISIBLE);
                    countdownView.setVisibility(View.GONE);
                    
                    registerButton.setVisibility(View.GONE);
                    termsContainer.setVisibility(View.GONE);
                    createInfoView.setVisibility(View.GONE);
                    break;
                // States 2 and 7 mean a code was sent. Any old timer is cancelled before a fresh
                // 60 s countdown starts, so only one timer ever updates countdownView.
                case 2:
                case 7:
                    if (resendTimer != null) {
                        resendTimer.cancel();
                    }
                    resendTimer = new ResendCountDownTimer(60 * 1000, 1000);
                    resendTimer.start();
                    
                    setFieldsEnabled(false);
                    verificationSection.setVisibility(View.VISIBLE);
                    sendCodeButton.setVisibility(View.VISIBLE);
                    sendCodeButton.setEnabled(true);
                    
                    codeSentView.setVisibility(View.VISIBLE);
                    startCallbackButton.setVisibility(View.GONE);
                    countdownView.setVisibility(View.VISIBLE);
                    
                    registerButton.setVisibility(View.GONE);
                    termsContainer.setVisibility(View.GONE);
                    createInfoView.setVisibility(View.GONE);
                    break;
            }
        }
        
        /**
         * Pink background for editable fields, holo light for locked ones.
         */
        public final void setFieldBackground(TextView v, boolean enabled) {
            if (enabled) {
                v.setBackgroundResource(R.drawable.textfield_default_pink);
            }
            else {
                v.setBackgroundResource(R.drawable.textfield_default_holo_light);
            }
        }
    }
    
    @Override
    public void onCountrySelected(int pos, String code) {
        // Shows the dialing code with a plus, e.g. code "48" becomes "+48".
        countryCodeView.setText("+" + code);
    }
    
    public final String getEnteredNumber() {
        return phoneNumberField.getText().toString();
    }
    
    public String formatNumber(RegistrationNumber number) {
        // Builds "+<countryCode> <rawNumber>", e.g. "48" and "123456789" give "+48 123456789".
        return new StringBuilder("+").append(number.countryCode).append(" ").append(number.rawNumber).toString();
    }
    
    public static String normalizeNumber(String number, String peerCountryCode) {
        // Strips every non-digit first, so separators, spaces and the plus sign are all removed
        // before the prefix checks.
        number = number.replaceAll("\\D", "");
        if (number.startsWith("+")) {
            number = number.substring(1);
        } else if (number.startsWith("00")) {
            number = number.substring(2);
        } else if (number.startsWith("011")) {
            number = number.substring(3);
        } else if (number.startsWith("0")) {
            number = new StringBuilder(peerCountryCode).append(number.substring(1)).toString();
        }
    
        // A leading country code is removed unless it is one of trunkPrefixCodes. For example
        // "48123456" with "48" gives "123456", while "79161234567" with "7" is kept whole.
        if (number.startsWith(peerCountryCode)) {
            boolean deeperCheck = false;
            for(String code: trunkPrefixCodes)
                if (code.equals(peerCountryCode)){
                    deeperCheck = true;
                    break;
                }
        
            if (!deeperCheck)
                number = number.replaceFirst(peerCountryCode, "");
        }
    
        return number;
    }
    
    /**
     * Returns true and fills the pending fields only when the arguments hold a RegistrationNumber
     * under "registration_number_extra". A null bundle or a missing extra leaves them empty.
     */
    public final boolean loadNumberFromArguments(Bundle args) {
        if (args != null) {
            RegistrationNumber registrationNumber = args.getParcelable("registration_number_extra");
            if (registrationNumber != null) {
                pendingPhoneNumber = registrationNumber.rawNumber;
                pendingCountryCode = registrationNumber.countryIso;
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Writes the number under the same key that loadNumberFromArguments reads. The intent is
     * returned for chaining.
     */
    public static Intent putNumberExtra(Intent intent, RegistrationNumber registration) {
        return intent.putExtra("registration_number_extra", registration);
    }
    
    /**
     * Asks the user to confirm creating an account for the formatted number. Yes starts sign-up
     * via start2 with "-2" and the current update mode. No goes to DialogDismissListener, which
     * reaches the empty onDialogDismissed.
     */
    public void showCreateNumberDialog(final RegistrationNumber registrationNumber) {
        String fmt = formatNumber(registrationNumber);
        DialogCallback l = new DialogCallback() {
            @Override
            public void onDialogAction(DialogInterface dlg, Object...args) {
                signUpHandler.start2(registrationNumber, "-2", isUpdateMode, null);
                // The dialog is closed only after start2 has been called.
                dlg.cancel();
            }
        
            @Override
            public void onDialogDismissed(DialogInterface dlg) {
            
            }
        };
        
        Activity c = this.activity;
        LayoutInflater inflater = c.getLayoutInflater();
        
        View view = inflater.inflate(R.layout.registration_dialog_number_create_ask, null);
        TextView numberView = (TextView) view.findViewById(R.id.registration_dialog_sms_number);
        // The lookup is guarded in case the inflated layout lacks the number view. The dialog is
        // then shown without the number.
        if (numberView != null) {
            numberView.setText(fmt);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);
        builder.setView(view);
        
        builder.setPositiveButton(c.getString(R.string.button_yes), new DialogConfirmListener(l));
        builder.setNegativeButton(c.getString(R.string.button_no), new DialogDismissListener(l));

        AlertDialog dialog = builder.show();
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. This is applied after show(),
        // once the dialog window exists.
        dialog.getWindow().setLayout(-1, -2);
    }
    
}
