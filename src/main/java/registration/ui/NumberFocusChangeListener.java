/*
 * Returns the registration screen from state 10 to state 1 when a focus change reaches this
 * listener, updating both the fragment's state controller and its listener.
 */
package registration.ui;

import android.view.View;

import unique.packagename.registration.number.RegistrationFragment;

public class NumberFocusChangeListener implements View.OnFocusChangeListener {

    public final RegistrationFragment f;

    public NumberFocusChangeListener(RegistrationFragment f) {
        this.f = f;
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        // isFocused is not checked, so losing focus triggers the same reset as gaining it.
        RegistrationFragment.StateController stateController = f.stateController;
        // back to number entry (state 1) when the field is focused in state 10
        if (stateController.currentState == 10) {
            stateController.onStateChanged(1);
            f.listener.onStateChanged(1);
        }
    }

}
