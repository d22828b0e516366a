/*
 * Verification code screen. It reads the RegistrationNumber from its arguments, says where the
 * text was sent, and submits the code to SignUpActivity's presenter when four characters are
 * entered or the keyboard's send action is pressed. A 30-second Timer keeps the resend link grey
 * and unclickable and counts down on the UI thread. The resend listener restarts it. onResume asks
 * the presenter to resume verification for the same number, and onDestroyView cancels the timer.
 */
package app.signup.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.callmama.rcs.R;

import java.util.Timer;
import java.util.TimerTask;

import lib.voip.log.AppLog;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class SignUpCodeFragment extends Fragment {

    /**
     * Set from the arguments in onViewCreated, which runs before onResume. onResume and both click
     * listeners read it.
     */
    public RegistrationNumber registrationNumber;
    public PinEntryEditText codeInput;

    public TextView counterLabel;
    public TextView resendView;
    public Timer timer;
    /**
     * Changed only on the UI thread, by startCountdown and by the Runnable that CountdownTask
     * posts.
     */
    public int secondsLeft;

    public int defaultTextColor;

    /**
     * Stores the number under the key that onViewCreated reads back. The arguments bundle lets it
     * be restored when the fragment is recreated.
     */
    public static SignUpCodeFragment newInstance(RegistrationNumber registrationNumber) {
        Bundle args = new Bundle();
        args.putParcelable("KEY_REGISTRATION_NUMBER", registrationNumber);

        SignUpCodeFragment fragment = new SignUpCodeFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up_code_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getActivity().getContentResolver().unregisterContentObserver(null);
            }
        } catch (Exception e) {
            AppLog.instance.log("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
        }
    }

    @Override
    public void onDestroyView() {
        // The countdown must not tick into a screen that has gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getActivity() instanceof  SignUpActivity){
            SignUpActivity activity = (SignUpActivity)getActivity();
            // Runs on every resume, including the first, and passes only rawNumber.
            activity.presenter.resumeVerification(registrationNumber.rawNumber);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resendView = view.findViewById(R.id.resend_a_code);
        counterLabel = view.findViewById(R.id.counter_label);
        // Read before startCountdown turns the link grey, so the countdown can restore the link's
        // own colour.
        defaultTextColor = resendView.getCurrentTextColor();

        registrationNumber = (RegistrationNumber)getArguments().getParcelable("KEY_REGISTRATION_NUMBER");

        view.findViewById(R.id.request_a_call).setOnClickListener(new RequestCallClickListener(this));
        resendView.setOnClickListener(new ResendCodeClickListener(this));
        // The message shows preparedNumber with a leading "+".
        String number = "+" + registrationNumber.preparedNumber;
        ((TextView)view.findViewById(R.id.description))
                .setText(getString(R.string.sign_up_a_text_message_has_sent_to, number));
        // Needs resendView and counterLabel, which are assigned above.
        startCountdown();

        codeInput = view.findViewById(R.id.code);
        // Focuses the code field and opens the soft keyboard so the code can be typed at once.
        codeInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) codeInput.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(codeInput, 0);

        codeInput.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
            @Override
            public void onPinEntered(CharSequence pin) {
                // Only a four-character pin triggers a submit; other lengths do nothing here.
                if(pin.length()==4) {
                    submitCode(SignUpCodeFragment.this, registrationNumber);
                }

            }
        });

        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The send action submits whatever has been typed, without the four-character
                // check.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitCode(SignUpCodeFragment.this, registrationNumber);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Static, so it takes the fragment explicitly. It creates the activity's ProgressDialog only
     * when none is stored, so repeated submits reuse the existing one. The presenter call happens
     * every time.
     */
    public static void submitCode(SignUpCodeFragment fragment, RegistrationNumber registrationNumber){
        if(fragment.getActivity() instanceof  SignUpActivity){
            SignUpActivity activity = (SignUpActivity)fragment.getActivity();
            String code = fragment.codeInput.getText().toString();
            if(activity.progressDialog==null){
                activity.progressDialog = ProgressDialog.show(activity, activity.getText(R.string.profile_progress_title), activity.getText(R.string.please_wait));
            }
            activity.presenter.submitCode(registrationNumber, code, false);
        }
    }

    /**
     * Example: secondsLeft starts at 30 and the label shows "0:30". The first tick has no delay,
     * so the label drops to "0:29" at once, then by one each second. At 0 the link is re-enabled
     * and the label is hidden.
     */
    public final void startCountdown() {
        resendView.setClickable(false);
        resendView.setTextColor(Color.GRAY);
        counterLabel.setVisibility(View.VISIBLE);
        secondsLeft = 30;
        updateCountdownLabel();
        timer = new Timer();
        timer.schedule(new CountdownTask(), 0, 1000);
    }

    public final void updateCountdownLabel() {
        // %02d pads to two digits, so 5 shows as "0:05". The format fits only counts below 60.
        counterLabel.setText(String.format("available in\n 0:%02d", secondsLeft));
    }

    public class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the Timer's own background thread, so the counter and view changes
            // are posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    --secondsLeft;
                    updateCountdownLabel();
                    if (secondsLeft <= 0) {
                        resendView.setTextColor(defaultTextColor);
                        resendView.setClickable(true);
                        counterLabel.setVisibility(View.INVISIBLE);
                        // cancel stops further ticks, and purge removes the cancelled task from
                        // the timer's queue.
                        timer.cancel();
                        timer.purge();
                    }
                }
            });
        }
    }
}
