/*
 * Base layout for dial pad keys. Subclasses supply a layout resource and the button ids; the
 * constructor inflates the layout and gives every listed button the same touch listener and
 * long-click listener. Buttons found by id are cached in a SparseArray. Listeners are removed on
 * detach and set again on attach. Both listeners cast this layout to Dialpad, so a subclass that
 * is not a Dialpad throws ClassCastException on key release or long press. On key release, the
 * touch listener passes the key to the dialpad, reformats the number with the stored country code
 * and notifies the dialpad's listener.
 */
package app.chatoptions;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.callmama.rcs.R;

import lib.voip.log.AppLog;

import app.settings.callbacks.AppSettings;
import app.sip.core.PhoneNumbers;

import unique.packagename.VippieApplication;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.widget.Button;

public abstract class DialpadButtonsLayout extends LinearLayout
{
    /**
     * Maps view id to button. findButton fills it, and the attach and detach hooks loop over it.
     */
    public SparseArray<Button> buttons;
    public OnTouchListener touchListener;
    public OnLongClickListener longClickListener;

    public DialpadButtonsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttons = new SparseArray<>();

        // onTouch returns false, so the button's own touch handling still runs; that handling is
        // what lets long clicks fire.
        touchListener = (new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                Button button = (Button)v;
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        button.press();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        button.release(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        Dialpad dialpad = (Dialpad) DialpadButtonsLayout.this;
                        if (!button.longPressed) {
                            button.finishPress();
                        }
                        // Every key except call and balance clears the search result text.
                        if (button.getId() != R.id.dialpad_btn_dialer_call && button.getId() != R.id.dialpad_btn_balance) {
                            dialpad.searchResultView.setText("");
                            synchronized (dialpad.searchLock) {
                                AppLog.log.debug("LastSearchUser: set search in progress to: " + true);
                            }
                        }
                        // 1 tells the listener that a digit was removed
                        int deleted = button.getId() == R.id.dialpad_btn_bckspace ? 1 : 0;
                        Dialpad.DialpadListener numberListener = dialpad.listener;
                        if (numberListener != null) {
                            // onNumberUpdated sees the number before processButton applies this
                            // key, while numberView and onKeyPressed see it afterwards.
                            numberListener.onNumberUpdated(dialpad.getNumber(), deleted);
                        }
                        dialpad.processButton(button);
                        String countryCode = ((AppSettings) VippieApplication.getSettingsStore()).getCountryCode();
                        // The whole number is reformatted after every key release, using the
                        // country code from the settings store.
                        dialpad.numberView.setText(PhoneNumbers.formatNumber(dialpad.getNumber(), countryCode));
                        Dialpad.DialpadListener buttonListener = dialpad.listener;
                        if (buttonListener != null) {
                            buttonListener.onKeyPressed(button.getId());
                        }
                        break;
                }
                return false;
            }
        });
        longClickListener = (new OnLongClickListener() {
            public boolean onLongClick(View v) {
                Button button = (Button) v;
                Dialpad dialpad = (Dialpad) DialpadButtonsLayout.this;
                boolean handled = button.performLongPress();
                // A long press on key 1 goes to onKeyOneLongPress unless it is disabled. It counts
                // as handled only when a listener exists; otherwise the result of performLongPress
                // stands.
                if (button.getId() == R.id.dialpad_btn_1 && !dialpad.oneLongPressDisabled) {
                    Dialpad.DialpadListener listener = dialpad.listener;
                    if (listener != null) {
                        listener.onKeyOneLongPress();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        // This runs from the superclass constructor, so a subclass's getLayoutId and getButtonsIds
        // run before that subclass's own fields are initialized and must not rely on them. A
        // layout id of zero skips inflation and all listener wiring.
        int layoutID = getLayoutId();
        if (layoutID == 0)
            return;

        removeAllViewsInLayout();
        LayoutInflater.from(getContext()).inflate(layoutID, this);

        // The cache was created empty just above, so on construction this removes nothing.
        releaseButtonListeners();
        int mButtons[] = getButtonsIds();
        // A null id array leaves the inflated buttons without listeners and keeps the cache empty.
        if (mButtons == null)
            return;
        for (int i = 0; i < mButtons.length; i++) {
            // findButton adds each button to the cache, which is what lets the attach hook restore
            // listeners on exactly these buttons.
            Button button = findButton(mButtons[i]);
            button.setOnTouchListener(touchListener);
            button.setOnLongClickListener(longClickListener);
        }
    }

    public abstract int getLayoutId();
    public abstract int[] getButtonsIds();

    /**
     * Calls release with the flag on each id from getButtonsIds. It looks the buttons up in the
     * view tree directly instead of through the cache.
     */
    public void setAllButtonsPressed(boolean flag) {
        for (int b : getButtonsIds()) {
            Button button = (Button) findViewById(b);
            button.release(flag);
        }
    }

    /**
     * Returns the cached button for the id, looking it up in the view tree on first use. A lookup
     * that finds nothing stores null, so the next call searches again.
     */
    public Button findButton(int id)
    {
        Button button = buttons.get(id);
        if (button == null)
        {
            button = (Button) findViewById(id);
            buttons.put(id, button);
        }
        return button;
    }

    /**
     * Clears both listeners on every cached button and leaves the cache itself unchanged.
     */
    public final void releaseButtonListeners()
    {
        for (int i = 0; i < buttons.size(); i++)
        {
            Button button = buttons.valueAt(i);
            button.setOnTouchListener(null);
            button.setOnLongClickListener(null);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Sets the shared listeners again on every cached button, undoing the release done in
        // onDetachedFromWindow.
        for (int i = 0; i < buttons.size(); i++)
        {
            Button button = buttons.valueAt(i);
            button.setOnTouchListener(touchListener);
            button.setOnLongClickListener(longClickListener);
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        releaseButtonListeners();
    }
}
