/*
 * Turns editor action id 5 into a click on the fragment's registerButton and consumes the event;
 * other actions return false so the system handles them.
 */
package registration.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import unique.packagename.registration.number.RegistrationFragment;

public class EnterKeyNextListener implements TextView.OnEditorActionListener {

    public final RegistrationFragment f;

    public EnterKeyNextListener(RegistrationFragment f) {
        this.f = f;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == 5) {

            f.registerButton.performClick();
            return true;
        }
        return false;
    }
}
