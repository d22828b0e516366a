/*
 * Edit field that reports the Back key to a single KeyboardHiddenListener before the input method
 * gets it, so the owner learns the soft keyboard is being closed. The listener is cleared on
 * detach, and a null listener simply gets no calls.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class ControlledEditText extends AppCompatEditText {

    public KeyboardHiddenListener mListener;

    public interface KeyboardHiddenListener {
        void onKeyboardHidden(ControlledEditText edit);
    }

    public ControlledEditText(Context context) {
        super(context);
    }

    public ControlledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlledEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // Dropping the listener on detach keeps the view from holding its owner after it leaves
        // the window.
        mListener = null;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handledByDefault = true;

        // The action is not checked, so both the down and the up event of one Back press call the
        // listener.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            handledByDefault = false;
            notifyKeyboardHidden();
        }
        // For Back, false is returned so the input method still gets the key and can hide; every
        // other key goes through dispatchKeyEvent.
        return handledByDefault ? super.dispatchKeyEvent(event) : handledByDefault;
    }

    public void setListener(KeyboardHiddenListener listener) {
        mListener = listener;
    }

    private void notifyKeyboardHidden() {
        if (mListener != null) {
            mListener.onKeyboardHidden(this);
        }
    }
}
