/*
 * Turns editor action id 2 into a click on the fragment's sendCodeButton and consumes the event;
 * any other action returns false and is left to default handling.
 */
package registration.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import unique.packagename.registration.number.RegistrationFragment;

public class EditorDoneListener implements TextView.OnEditorActionListener {

    public final RegistrationFragment f;

    public EditorDoneListener(RegistrationFragment f) {
        this.f = f;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean isDoneAction = actionId == 2;
        if (isDoneAction) {
            f.sendCodeButton.performClick();
            return true;
        }
        return false;
    }
}
