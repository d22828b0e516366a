package app.registration.callbacks;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the login and password fields. A login of digits only is a phone number, so the form
 * switches to the phone view (state 3: country and dial code, no password); anything else brings
 * back the id and password view (state 2). Switching keeps what the user typed.
 */
public class EmailTextWatcher implements TextWatcher {

    private final LoginFragment fragment;

    /**
     * True while this watcher itself changes the field, so the change it makes is not taken for
     * typing.
     */
    private boolean switching = false;

    public EmailTextWatcher(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (switching || !fragment.viewState.enabled) {
            return;
        }
        boolean numeric = fragment.isNumericLogin();
        int state = fragment.viewState.state;
        if (numeric && state != 3) {
            switching = true;
            String typed = fragment.emailField.getText().toString();
            // State 3 fills in the device's own number; the typed digits win over it.
            fragment.viewState.setState(3);
            fragment.emailField.setText(typed);
            fragment.emailField.setSelection(typed.length());
            switching = false;
        } else if (!numeric && state == 3) {
            fragment.viewState.setState(2);
        }
    }
}
