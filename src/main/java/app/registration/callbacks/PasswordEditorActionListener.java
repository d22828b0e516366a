/*
 * Lets the keyboard's Send, Done or Go action on the password field press the login button, so
 * submitting from the keyboard runs the same checks as a tap.
 */
package app.registration.callbacks;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class PasswordEditorActionListener implements TextView.OnEditorActionListener {

    private final LoginFragment fragment;

    public PasswordEditorActionListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean clickNeeded = actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO;

        if (clickNeeded) {
            fragment.loginButton.performClick();
            return true;
        } else {
            // Other actions are not consumed and keep their default handling.
            return false;
        }
    }
}
