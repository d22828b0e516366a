/*
 * Validates the password when its field loses focus, which marks an empty field with an error.
 * Switches the view to state 2 when the field gains focus.
 */
package app.registration.callbacks;

import android.view.View;

public class PasswordFocusListener implements View.OnFocusChangeListener {

    private final LoginFragment fragment;

    public PasswordFocusListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            fragment.validatePassword();
        }
        if (v.hasFocus()) {
            fragment.viewState.setState(2);
        }
    }

}
