package app.registration.callbacks;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import unique.packagename.registration.id.RegistrationFragment;

/**
 * Treats the keyboard's send, done and go actions as a press of the next button.
 */
public class EditorActionListener implements TextView.OnEditorActionListener {


    /**
     * registration fragment
     */
    public final RegistrationFragment fragment;

    /**
     * link to registration fragment
     * @param registrationFragment registration fragment
     */
    public EditorActionListener(RegistrationFragment registrationFragment) { this.fragment = registrationFragment; }

    /**
     * called on action to complete
     * @param textView view the action came from
     * @param id action id
     * @param keyEvent event reference
     * @return true if action was resolved
     */
    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if ((id == EditorInfo.IME_ACTION_SEND) || (id == EditorInfo.IME_ACTION_DONE) || (id == EditorInfo.IME_ACTION_GO)) {
            // Returning true consumes the action; other actions, such as next, return false and
            // keep the keyboard's default handling.
            fragment.nextButton.performClick();
            return true;
        }
        return false;
    }
}
