/*
 * Lets the keyboard's Next action on the login field press the login button, but only while the
 * fragment is in phone-number state 3, where the password row is hidden.
 */
package app.registration.callbacks;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class EmailEditorActionListener implements TextView.OnEditorActionListener {

    private final LoginFragment fragment;

    public EmailEditorActionListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean clickNeeded = actionId == EditorInfo.IME_ACTION_NEXT;
        boolean numberLogin = fragment.viewState.state == 3;
        if (clickNeeded && numberLogin) {
            fragment.loginButton.performClick();
            return true;
        } else {
            // The action is not consumed, so the system's default editor handling still applies.
            return false;
        }
    }
}
