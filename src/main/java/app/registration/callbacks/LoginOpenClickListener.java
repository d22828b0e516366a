/*
 * Opens the number RegistrationFragment when the provisioning button is tapped, asking
 * SingleActivityLogin to show it with false as the second argument.
 */
package app.registration.callbacks;

import android.view.View;

import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.fragment.SingleActivityLogin;

public class LoginOpenClickListener implements View.OnClickListener {

    private final LoginFragment fragment;

    public LoginOpenClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // instanceof is false for null, so a detached fragment or any other host activity makes
        // the click do nothing.
        if (fragment.getActivity() instanceof SingleActivityLogin) {
            SingleActivityLogin activity = (SingleActivityLogin) fragment.getActivity();
            if (activity != null) {
                activity.showFragment(new RegistrationFragment(), false);
            } else
                throw null;
        }
    }
}
