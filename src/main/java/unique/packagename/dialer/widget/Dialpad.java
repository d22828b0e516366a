/*
 * Dialpad widget: keys type into numberView, and after each change requestCheckRate decides
 * between a free-call label and a paid-rate lookup. A free call is shown when the number resolves
 * to a SIP user. Rate lookups go through handler message 4, sent after 2 s so that quick typing
 * leaves only the last request, or sent at once for the call key. The handler asks RateChecker,
 * whose answer comes back in onRateInfo and is shown only if it still matches the typed number.
 * The widget registers with RateChecker when built, unregisters on detach, and setPaused drops
 * pending requests.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

import lib.voip.log.AppLog;

import util.StringUtils;

import core.app.dialer.widget.buttons.DialpadButton;
import app.core.features.AppComponent;

import app.balance.CurrencyFormat;
import app.chatoptions.DialpadButtonsLayout;
import app.rates.RateChecker;
import app.rates.RateChecker.RateInfo;
import app.search.SipResolver;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsMarker;
import app.sip.core.PhoneNumbers;

import unique.packagename.VippieApplication;
import unique.packagename.dialer.widget.buttons.BackspaceButton;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.widget.Button;

public class Dialpad extends DialpadButtonsLayout implements RateChecker.Listener {

    /**
     * Index i here pairs with index i of characters and digitsOnlyCharacters. The backspace id
     * must stay last, because setCharacters skips the last entry.
     */
    public static final int[] buttonIds = {
            R.id.dialpad_btn_0,
            R.id.dialpad_btn_1,
            R.id.dialpad_btn_2,
            R.id.dialpad_btn_3,
            R.id.dialpad_btn_4,
            R.id.dialpad_btn_5,
            R.id.dialpad_btn_6,
            R.id.dialpad_btn_7,
            R.id.dialpad_btn_8,
            R.id.dialpad_btn_9,
            R.id.dialpad_btn_ast,
            R.id.dialpad_btn_hash,
            R.id.dialpad_btn_balance,
            R.id.dialpad_btn_dialer_call,
            R.id.dialpad_btn_bckspace
    };

    /**
     * The first label of each row is the key's own symbol; the balance, call and backspace rows
     * hold only an empty string.
     */
    public static final String[][] characters = new String[][] {
            new String[] { "0", "+", "-" },
            new String[] { "1" },
            new String[] { "2", "a", "b", "c" },
            new String[] { "3", "d", "e", "f" },
            new String[] { "4", "g", "h", "i" },
            new String[] { "5", "j", "k", "l" },
            new String[] { "6", "m", "n", "o" },
            new String[] { "7", "p", "q", "r", "s" },
            new String[] { "8", "t", "u", "v" },
            new String[] { "9", "w", "x", "y", "z" },
            new String[] { "*", "@" },
            new String[] { "#", "_", ".", "," },
            new String[] { "" },
            new String[] { "" },
            new String[] { "" }
    };

    /**
     * Same row order as characters, keeping only each key's symbol plus "+" on 0.
     */
    public static final String[][] digitsOnlyCharacters = new String[][] {
            new String[] { "0", "+" },
            new String[] { "1" },
            new String[] { "2" },
            new String[] { "3" },
            new String[] { "4" },
            new String[] { "5" },
            new String[] { "6" },
            new String[] { "7" },
            new String[] { "8" },
            new String[] { "9" },
            new String[] { "*" },
            new String[] { "#" },
            new String[] { "" },
            new String[] { "" },
            new String[] { "" }
    };

    public TextView numberView, callModeView;
    public LinearLayout numberLineView;
    public LinearLayout bottomLineView;
    public DialpadListener listener;
    public RateChecker checkRateHandler;
    public SipResolver numberLookup;
    public Button hideButton;
    public boolean onlyDigits = false;
    public SoundPool soundPool;

    /**
     * Built with no Looper argument, so messages run on the thread that built the view; message 4
     * carries the number whose rate is to be checked.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            // rate check request
            case 4:
                // The object is the "int"-prefixed dialable number made in requestCheckRate.
                String phoneNumber = (String) message.obj;

                if (phoneNumber == null || phoneNumber.length() == 0)
                    break;

                // Stripping non-digits turns "int4412345" into "4412345" for the SIP lookup.
                String phoneNumberWithoutPrefix = phoneNumber.replaceAll("\\D", ""); // remove
                                                                                     // all
                                                                                     // non-digits

                // check if number is already resolved
                boolean isResolved = !numberLookup.resolveSip(phoneNumberWithoutPrefix).equals("sip_not_found") ||
                                numberLookup.resolveSip(phoneNumberWithoutPrefix).equals("non_vippie_user");
                AppLog.Logger.debug("LastSearchUser: already have result for nubmer: " + phoneNumberWithoutPrefix + " :" + isResolved);
                // The lookup counts as resolved for any answer but sip_not_found, and also for
                // non_vippie_user. The request is skipped only when it is resolved and the
                // call-mode label already shows text.
                if (isResolved && !StringUtils.isEmpty(callModeView.getText().toString())) {
                    break;
                }

                // Errors from the account or the rate checker are logged and swallowed, so a
                // failed check never reaches the UI thread as an exception.
                try {
                    SettingsMarker settings = VippieApplication.getAccount();
                    if (checkRateHandler != null) {
                        // The account is cast to AppSettings to pass its login and password with
                        // the full "int" number.
                        checkRateHandler.checkRate(getContext(), ((AppSettings) settings).getLogin(), ((AppSettings) settings).getPassword(), phoneNumber);
                    }
                    AppLog.Logger.debug("Dialpad Checkrate message sent");
                } catch (Exception exc) {
                    AppLog.Logger.logException(exc);
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * Callbacks from the dialpad to its owner; the hide button calls onDialpadHidden, setNumber
     * calls onNumberUpdated, and onRateInfo calls onRateReceived.
     */
    public interface DialpadListener {
        void onKeyPressed(int key);

        void onNumberUpdated(String rawNumber, int metadata);

        void onRateReceived(RateInfo rateInfo);

        void onDialpadHidden();

        void onDialpadCleared();

        /** A long press on 1 (voicemail on phones); listeners without such an action ignore it. */
        default void onKeyOneLongPress() {
        }
    }

    /** Shows the result of the number lookup; cleared by every key but call and balance. */
    public TextView searchResultView;
    /** Guards the lookup state shared with the search thread. */
    public final Object searchLock = new Object();
    /** When set, a long press on 1 is not handed to the listener. */
    public boolean oneLongPressDisabled;

    /** While paused (screen not shown) no rate check is sent. */
    public boolean paused;

    /**
     * Pausing also cancels any rate check still waiting on the handler; resuming sends nothing
     * until the next key or setNumber.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            handler.removeMessages(4);
        }
    }

    /** Applies a released key: the rate of the number is checked again. */
    public void processButton(Button button) {
        // A null button here would take the delayed path; only the call key is sent at once.
        requestCheckRate(button);
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor none of the lookup, rate checker or button wiring is set up.
        if (!isInEditMode()) {

            numberLookup = new SipResolver();

            numberView = (TextView) findViewById(R.id.dialpad_number);
            callModeView = (TextView) findViewById(R.id.dialpad_checkrate);
            searchResultView = (TextView) findViewById(R.id.dialpad_search_result);
            // If no rate checker is available, an error is logged and requestCheckRate never asks
            // for a rate, because it needs a non-null checker.
            checkRateHandler = ((AppComponent) VippieApplication.getComponentHolder()).rateChecker;
            IBalanceHandler balance = AppComponent.getInstance().balanceHandler;
            if (checkRateHandler != null) {
                checkRateHandler.addListener(this);
            }
            else {
                AppLog.Logger.error("Dialpad: problem obtaining checkrateHandler");
            }
            numberLineView = (LinearLayout) findViewById(R.id.dialpad_number_line_view);
            bottomLineView = (LinearLayout) findViewById(R.id.dialpad_bottom_line_view);
            hideButton = (Button) findViewById(R.id.hide_dialpad_button);
            // The hide button only forwards to the listener; nothing happens while no listener is
            // set.
            hideButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDialpadHidden();
                    }
                }
            });
            // Full letter labels are the default until setOnlyDigits(true).
            setCharacters(characters);

            ((BackspaceButton) findButton(buttonIds[buttonIds.length - 1])).setTextView(numberView);
        }
    }

    private void setTextToDialpad(String text) {
        callModeView.setVisibility(View.VISIBLE);
        callModeView.setText(text);
    }

    @Override
    public void onDetachedFromWindow() {
        // After detach the checker is null, so any later requestCheckRate just hides the call-mode
        // label.
        releaseButtonListeners();
        listener = null;
        if (checkRateHandler != null) {
            checkRateHandler.removeListener(this);
            checkRateHandler = null;
        }
        super.onDetachedFromWindow();
    }

    private void setCharacters(String[][] chars) {
        // The loop stops one short of the end, leaving the backspace button without characters.
        for (int i = 0; i < buttonIds.length - 1; i++) {
            DialpadButton button = (DialpadButton) findButton(buttonIds[i]);
            button.setTextView(numberView);
            button.setCharacters(chars[i]);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialer_dialpad;
    }

    @Override
    public int[] getButtonsIds() {
        return buttonIds;
    }

    public String lookupStatus(final String rawDialableNumber) {
        return numberLookup.resolveSip(rawDialableNumber);
    }

    public final void requestCheckRate(Button button) {
        // A rate is asked for only when the widget is not paused, checks are enabled, a checker
        // exists and the dialable number has at least 5 characters; "1234" just hides the label.
        boolean requestRate = (!paused && checkRateEnabled && checkRateHandler != null && PhoneNumbers.toDialable(getNumber()).length() >= 5);

        if (requestRate) {
            final String rawDialableNumber;
            // Any earlier pending request is removed, so only the latest number reaches the
            // handler.
            handler.removeMessages(4);
            rawDialableNumber = getNumber();

            // The flag is reused: here it is true only when the lookup found a SIP user, neither
            // sip_not_found nor non_vippie_user; such a number gets the free label and no rate
            // query.
            requestRate = !numberLookup.resolveSip(rawDialableNumber).equals("sip_not_found") &&
                            !numberLookup.resolveSip(rawDialableNumber).equals("non_vippie_user");

            if (requestRate) {
                setTextToDialpad(getResources().getString(R.string.phone_type_free));
            }
            else {
                // The "int" prefix gives the same form that onRateInfo rebuilds to match answers,
                // e.g. "int4412345".
                String phoneNumber = "int" + PhoneNumbers.toDialable(getNumber());

                if (phoneNumber == null || phoneNumber.length() == 0)
                    return;

                final Message message = handler.obtainMessage(4, phoneNumber);
                // setNumber passes null, so a number set from code waits the same 2 s as a typed
                // key.
                if (button == null) {
                    handler.sendMessageDelayed(message, 2000);
                    return;
                }
                switch (button.getId()) {
                case R.id.dialpad_btn_dialer_call:
                    // send to handler immediately - no delay
                    handler.sendMessage(message);
                    break;
                default:
                    handler.sendMessageDelayed(message, 2000);
                    break;
                }

                AppLog.Logger.debug("Checkrate message sent to handler");
            }
        }
        else {
            // The label is hidden whenever no rate check is wanted, for example a number shorter
            // than 5 characters.
            callModeView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRateInfo(RateInfo rateInfo, String rawDialableNumber) {
        // Stale answers are dropped: the current "int" number must equal the answer's prefix with
        // spaces removed. For example, "int 44 12345" becomes "int4412345" and matches; any other
        // number returns early without calling the listener.
        final StringBuilder prefix = new StringBuilder("int").append(getPreparedDialpadNumber());
        if (!prefix.toString().equals(rateInfo.prefix.replaceAll(" ", ""))) {
            AppLog.Logger.debug("Dialpad: Old checkrate, blocked");
            return;
        }

        // The rate is shown only if it is non-empty and the number still has at least 5 dialable
        // characters; the listener below is told either way.
        if (!"".equals(rateInfo.rate) && PhoneNumbers.toDialable(getNumber()).length() >= 5) {

            // The label reads the formatted rate and the suffix string, with " - " and the
            // destination added when there is one.
            final String rate = String.format("%s %s", CurrencyFormat.formatWithSymbol(rateInfo.rate),
                    getResources().getString(R.string.dialpad_rate_suffix));

            if (TextUtils.isEmpty(rateInfo.destination)) {
                callModeView.setText(rate);
            }
            else {
                callModeView.setText(new StringBuilder(rate).append(" - ").append(rateInfo.destination).toString());
            }

            callModeView.setVisibility(View.VISIBLE);
        }

        if (listener != null) {
            listener.onRateReceived(rateInfo);
        }
    }

    public String getCallMode() {
        // Returns whatever the call-mode label holds: the free label, a rate, or stale text while
        // it is hidden.
        return callModeView.getText().toString();
    }

    public String getNonFormattedNumber() {
        // Returns the number text exactly as displayed.
        return numberView.getText().toString();
    }

    public String getNumber() {
        // Keeps only digits from the displayed text; getPreparedDialpadNumber turns this into the
        // dialable form used for rate matching.
        return PhoneNumbers.digitsOnly(numberView.getText().toString());
    }

    public String getPreparedDialpadNumber() {
        return PhoneNumbers.toDialable(getNumber());
    }

    public void setListener(DialpadListener listener) {
        this.listener = listener;
    }

    public void setNumber(String number) {
        // The number is formatted with the account's country code; the rate check then goes
        // through the 2 s delayed path, and the listener gets the formatted text with metadata 2.
        String formattedNumber = PhoneNumbers.formatNumber(number, ((AppSettings) VippieApplication.getAccount()).getCountryCode());
        numberView.setText(formattedNumber);
        requestCheckRate(null);
        if (listener != null)
            listener.onNumberUpdated(formattedNumber, 2);
    }

    public void setOnlyDigits(boolean onlyDigits) {
        this.onlyDigits = onlyDigits;
        // Relabels every key except backspace, so switching back restores the letters.
        setCharacters(onlyDigits ? digitsOnlyCharacters : characters);
    }

    public void setSounds(boolean state) {
        if (state) {
            // The pool is created once; its 12 streams serve the 12 keys that get a sound. Calling
            // this again with true keeps the existing pool.
            if (soundPool == null) {
                final Context context = getContext();
                soundPool = new SoundPool(12, AudioManager.STREAM_RING, 0);
                ((DialpadButton) findButton(R.id.dialpad_btn_0)).setSoundIndex(soundPool.load(context, R.raw.btn_0, 1));
                ((DialpadButton) findButton(R.id.dialpad_btn_1)).setSoundIndex(soundPool.load(context, R.raw.btn_1, 1));
                ((DialpadButton) findButton(R.id.dialpad_btn_2)).setSoundIndex(soundPool.load(context, R.raw.btn_2, 1));
                ((DialpadButton) findButton(R.id.dialpad_btn_3)).setSoundIndex(soundPool.load(context, R.raw.btn_3, 1));
                ((DialpadButton) findButton(R.id.dialpad_btn_4)).setSoundIndex(soundPool.load(context, R.raw.btn_4, 1));
                ((DialpadButton) findButton(R.id.dialpad_btn_5)).setSoundIndex(soundPool.load(context, R.raw.btn_5, 1));
                ((DialpadButton) findButton(R.id.dialpad_btn_6)).setSoundIndex(soundPool.load(context, R.raw.btn_6, 1));
                ((DialpadButton) findButton(R.id.dialpad_btn_7)).setSoundIndex(soundPool.load(context, R.raw.btn_7, 1));
                ((DialpadButton) findButton(R.id.dialpad_btn_8)).setSoundIndex(soundPool.load(context, R.raw.btn_8, 1));
                ((DialpadButton) findButton(R.id.dialpad_btn_9)).setSoundIndex(soundPool.load(context, R.raw.btn_9, 1));
                ((DialpadButton) findButton(R.id.dialpad_btn_ast)).setSoundIndex(soundPool.load(context, R.raw.btn_ast, 1));
                ((DialpadButton) findButton(R.id.dialpad_btn_hash)).setSoundIndex(soundPool.load(context, R.raw.btn_hash, 1));

                // Every button but backspace, including balance and call, shares the pool, though
                // only the 12 symbol keys got a sound loaded.
                for (int id : buttonIds) {
                    switch (id) {
                    case R.id.dialpad_btn_bckspace:
                        continue;

                    default:
                        ((DialpadButton) findButton(id)).setSoundPool(soundPool);
                        break;
                    }
                }
            }
        }
        else {
            // Buttons are unhooked before the pool is released, so none of them keeps a released
            // pool.
            if (soundPool != null) {
                for (int id : buttonIds) {
                    switch (id) {
                    case R.id.dialpad_btn_bckspace:
                        continue;

                    default:
                        ((DialpadButton) findButton(id)).setSoundPool(null);
                        break;
                    }
                }

                soundPool.release();
                soundPool = null;
            }
        }
    }

    /**
     * Read by requestCheckRate; when false, no rate is requested and the call-mode label is
     * hidden.
     */
    public boolean checkRateEnabled = true;

    public void setVibration(boolean state) {
        if (state) {
            // The vibrator is set through a static method of Button, so it reaches every Button
            // instance, not only this dialpad's keys.
            Button.setVibrator((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE));
        }
        else {
            Button.setVibrator(null);
        }
    }
}
